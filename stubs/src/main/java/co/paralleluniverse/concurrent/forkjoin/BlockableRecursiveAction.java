// Stand-in for the fork-join task library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.concurrent.forkjoin;

/**
 * A blockable task without a result; it completes when compute returns.
 */
public abstract class BlockableRecursiveAction extends BlockableForkJoinTask<Void> {
    protected abstract void compute();

    @Override
    final boolean execTask() {
        compute();
        return true;
    }
}
