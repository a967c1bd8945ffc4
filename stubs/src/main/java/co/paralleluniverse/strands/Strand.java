// Stand-in for the strand library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.strands;

import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.SuspendExecution;

/**
 * Static operations on the current strand, a fiber or a plain thread.
 */
public final class Strand {
    private Strand() {
    }

    /**
     * Tests and clears the interrupt flag of the current strand.
     */
    public static boolean interrupted() {
        return Thread.interrupted();
    }

    public static void sleep(long millis) throws SuspendExecution, InterruptedException {
        // a fiber leaves the thread it may be holding first
        if (Fiber.currentFiber() != null)
            Fiber.yield();
        Thread.sleep(millis);
    }
}
