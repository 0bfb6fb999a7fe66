// Stand-in for the host platform: a query condition "property op value", joined with and/or in the
// order given. It is evaluated by the in-memory data store against the values a path resolves to;
// a path that resolves to several values (an entry's rows) matches when any of them does.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Evaluates a condition in memory against the values that the data store resolves for each path.
 * The platform's QFilter is instead turned into a database query, so text comparisons here follow
 * Java string order rather than a database collation.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern EXPRESSION = Pattern.compile("^\\s*(\\S+?)\\s*(!=|<>|>=|<=|=|>|<)\\s*(\\S+)\\s*$");

    /** Resolved values of a path that has several (the rows of an entry). */
    public static class AnyOf extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }

    private final String property;
    private final String cp;
    private final Object value;
    private boolean literal;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** A condition written as text that compares two literals or a property with a literal, such as "1 != 1". */
    public static QFilter of(String expression, Object... params) {
        // In this stub, only a single comparison that EXPRESSION can match is accepted, and
        // anything else throws IllegalArgumentException. The params are never read here, unlike
        // the platform, which binds them to placeholders in the expression.
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported filter: " + expression);
        }
        String left = matcher.group(1);
        boolean literalLeft = left.matches("-?\\d+(\\.\\d+)?|'.*'");
        QFilter filter = new QFilter(literalLeft ? String.valueOf(literal(left)) : left, matcher.group(2), literal(matcher.group(3)));
        filter.literal = literalLeft;
        return filter;
    }

    private static Object literal(String text) {
        if (text.startsWith("'") && text.endsWith("'") && text.length() > 1) {
            return text.substring(1, text.length() - 1);
        }
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : text;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the values that the resolver gives for each path meet this condition. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testOwn(resolver);
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && filter.test(resolver) : result || filter.test(resolver);
        }
        return result;
    }

    private boolean testOwn(Function<String, Object> resolver) {
        Object actual = literal ? literal(property) : resolver.apply(property);
        if (actual instanceof AnyOf) {
            if (((AnyOf) actual).isEmpty()) {
                return matches(null);
            }
            for (Object one : (AnyOf) actual) {
                if (matches(one)) {
                    return true;
                }
            }
            return false;
        }
        return matches(actual);
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "is null":
                return plain(actual) == null || "".equals(plain(actual));
            case "is not null":
                return plain(actual) != null && !"".equals(plain(actual));
            case "like":
                return actual != null && String.valueOf(plain(actual)).matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            default:
                Integer order = compare(actual, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("Unsupported operator: " + cp);
                }
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return "true".equalsIgnoreCase(text) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : null;
    }

    /** Loose equality: numbers by value (booleans as 1 and 0), references by id, dates by time. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Order of two values (numbers by value, dates by time, else as text); null when either is null. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value instanceof Date ? ((Date) value).getTime() : value);
        json.put("literal", literal);
        JSONArray nested = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject one = new JSONObject();
            one.put("op", nest[0]);
            one.put("f", ((QFilter) nest[1]).toSerializedString());
            nested.add(one);
        }
        json.put("nests", nested);
        return json.toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        filter.literal = json.getBooleanValue("literal");
        JSONArray nested = json.getJSONArray("nests");
        for (int i = 0; nested != null && i < nested.size(); i++) {
            JSONObject one = nested.getJSONObject(i);
            filter.nests.add(new Object[]{one.getString("op"), fromSerializedString(one.getString("f"))});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
