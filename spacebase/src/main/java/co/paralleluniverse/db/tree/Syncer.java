package co.paralleluniverse.db.tree;

/**
 * The completion hook of a job: the job is set on it when scheduled, and done() is called when the
 * job completes. Children are joined after their parent.
 */
public interface Syncer {
    void setJob(Scheduler.Job<?> job);

    void done();

    void addChild(Syncer sync);
}
