// Stand-in for the host platform: opens transaction scopes.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle(true);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }

    public static TXHandle notSupported() {
        return new TXHandle(false);
    }
}
