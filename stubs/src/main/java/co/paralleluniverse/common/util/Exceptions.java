// Stand-in for the common utility library's exception helpers: a small working replacement written from its callers in this repository.
package co.paralleluniverse.common.util;

public final class Exceptions {
    private Exceptions() {
    }

    /**
     * Throws t itself if it is unchecked; otherwise returns it wrapped, for the caller to throw.
     */
    public static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        return new RuntimeException(t);
    }
}
