package co.paralleluniverse.db.tree;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The scheduler of a builder with no executor or a ThreadPoolExecutor: a job's tasks run one
 * after another on a single thread.
 */
public class ThreadBoundScheduler<R, Txn> extends ConcurrentScheduler<R, Txn> {
    public ThreadBoundScheduler(DbStore<R, Txn> store, DbBuilder builder) {
        super(store, builder);
    }

    @Override
    public int getQueueLength() {
        return numPending();
    }

    @Override
    public Collection<Object> createCollection() {
        return new ArrayList<Object>();
    }
}
