// Stand-in for the strand library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.strands;

import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.SuspendExecution;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * A condition for strands, used as register(), a loop that checks the condition and awaits, then
 * unregister(). signalAll() wakes every registered strand. A signal sent after register() and
 * before await() is not lost: it makes that await() return at once. Awaits may also return
 * spuriously.
 */
public class SimpleConditionSynchronizer {
    private final Set<Thread> waiters = ConcurrentHashMap.newKeySet();

    public void register() {
        waiters.add(Thread.currentThread());
    }

    public void unregister() {
        waiters.remove(Thread.currentThread());
    }

    /**
     * iter is the number of the wait round; it is not used here.
     */
    public void await(int iter) throws InterruptedException, SuspendExecution {
        beforeBlock();
        LockSupport.park(this);
        if (Thread.interrupted())
            throw new InterruptedException();
    }

    public void awaitNanos(int iter, long nanos) throws InterruptedException, SuspendExecution {
        beforeBlock();
        LockSupport.parkNanos(this, nanos);
        if (Thread.interrupted())
            throw new InterruptedException();
    }

    public void signalAll() {
        for (Thread t : waiters)
            LockSupport.unpark(t);
    }

    private static void beforeBlock() throws SuspendExecution {
        if (Fiber.currentFiber() != null)
            Fiber.yield();
    }
}
