// Stand-in for the host platform: runs SQL on an in-memory H2 database per route
// (jdbc:h2:mem:<route>), whose tables come from the host schema in db/host-schema.sql. The platform's
// "SELECT TOP n,m" (n rows after skipping m) and "SELECT TOP n" are turned into H2's form here.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.DataStore;

public class DB {

    private static final Pattern TOP = Pattern.compile("^(\\s*select\\s+)top\\s+(\\d+)\\s*(?:,\\s*(\\d+))?\\s+",
            Pattern.CASE_INSENSITIVE);
    private static final Set<String> READY = new HashSet<>();

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed on route " + route.getRouteKey() + ": " + sql, e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed on route " + route.getRouteKey() + ": " + sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    /**
     * The table name is ignored here and every id comes from DataStore.newId, whereas the
     * platform's genLongId generates the id for the table it is given.
     */
    public static long genLongId(String tableName) {
        return DataStore.newId();
    }

    /** Drops every route's database; the next use creates the schema again. */
    public static synchronized void reset() {
        for (String route : READY) {
            try (Connection connection = DriverManager.getConnection(url(route)); Statement statement = connection.createStatement()) {
                statement.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        READY.clear();
    }

    static String toH2(String sql) {
        Matcher matcher = TOP.matcher(sql);
        if (!matcher.find()) {
            return sql;
        }
        String rest = matcher.group(1) + sql.substring(matcher.end());
        String offset = matcher.group(3) == null ? "" : " OFFSET " + matcher.group(3) + " ROWS";
        return rest + offset + " FETCH NEXT " + matcher.group(2) + " ROWS ONLY";
    }

    private static String url(String route) {
        return "jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1";
    }

    private static synchronized Connection connect(DBRoute route) throws SQLException {
        String key = route.getRouteKey();
        Connection connection = DriverManager.getConnection(url(key));
        if (READY.add(key) && DB.class.getClassLoader().getResource("db/host-schema.sql") != null) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/db/host-schema.sql'");
            }
        }
        return connection;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(toH2(sql));
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
