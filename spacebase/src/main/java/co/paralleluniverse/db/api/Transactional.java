package co.paralleluniverse.db.api;

/**
 * An element with its own read and write access. What getForRead and getForWrite return may be a
 * Ref, which is closed when the access is done.
 */
public interface Transactional<T> {
    T getForRead();

    T getForWrite();

    public static interface Ref {
        void close();
    }
}
