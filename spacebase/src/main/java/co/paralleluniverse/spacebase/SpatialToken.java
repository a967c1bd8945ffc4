package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Scheduler;

/**
 * Names one stored element: it wraps the element's data ref. An insert hands out the token before
 * it completes; join() waits for that insert.
 */
public class SpatialToken {
    private final Object ref;
    private final transient Scheduler.Job<?> job;

    SpatialToken(Object ref, Scheduler.Job<?> job) {
        this.ref = ref;
        this.job = job;
    }

    Object getRef() {
        return ref;
    }

    public void join() throws InterruptedException {
        if (job != null)
            job.join();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SpatialToken && ((SpatialToken) obj).ref.equals(ref);
    }

    @Override
    public int hashCode() {
        return ref.hashCode();
    }

    @Override
    public String toString() {
        return "SpatialToken{" + ref + '}';
    }
}
