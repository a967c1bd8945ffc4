// Stand-in for the common utility library's object helpers: a small working replacement written from its callers in this repository.
package co.paralleluniverse.common.util;

public final class Objects {
    private Objects() {
    }

    /**
     * The identity hash in hex; the object's own hashCode is not called.
     */
    public static String systemObjectId(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * "ClassName@identityHash", whatever the object's own toString does.
     */
    public static String systemToString(Object obj) {
        return obj == null ? "null" : obj.getClass().getName() + "@" + systemObjectId(obj);
    }
}
