package co.paralleluniverse.db.tree;

/**
 * Base of every stored tree object, node or data element. It knows its own ref and carries a
 * dirty flag (set by every change, cleared once written back), a deleted flag and, in debug mode,
 * the trace of its last change.
 */
public abstract class AbstractReferencedObject<R> {
    private R ref;
    private boolean dirty;
    private boolean deleted;
    private StackTraceElement[] trace;

    public R getRef() {
        return ref;
    }

    public void setRef(R ref) {
        this.ref = ref;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    protected void setDirty() {
        this.dirty = true;
        if (co.paralleluniverse.common.util.Debug.isDebug())
            this.trace = new Throwable().getStackTrace();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted() {
        this.deleted = true;
    }

    public StackTraceElement[] getTrace() {
        return trace;
    }

    protected Object getInfoForVerification(Scheduler.Task<R> task) {
        return null;
    }
}
