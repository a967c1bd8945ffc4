/*
 * Deletes elements whose time to live has passed, using System.nanoTime as the clock. A daemon
 * thread started in the constructor takes each expired token from the DelayQueue and deletes it.
 */
package co.paralleluniverse.spacebase.expiration;

import co.paralleluniverse.spacebase.SpaceBase;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

/**
 * A SpaceBaseWithExpiration on the System.nanoTime clock. A daemon thread deletes each element
 * once its time to live has run out, until shutdown.
 */
public class SpaceBaseWithSystemClockExpiration<T> extends SpaceBaseWithExpiration<T> {
    private final Thread expirer;

    public SpaceBaseWithSystemClockExpiration(SpaceBase<T> base) {
        super(base, new DelayQueue<DelayedToken>());
        this.expirer = new Thread(this::expire, "expiration-" + base.getName());
        expirer.setDaemon(true);
        expirer.start();
    }

    private void expire() {
        try {
            // take blocks until the head token's delay runs out; an interrupt ends the loop.
            while (true)
                delete(getExpirationQueue().take().token);
        } catch (InterruptedException e) {
            // shutdown
        }
    }

    @Override
    public void shutdown() {
        // Interrupting and then joining ensures no expiry delete runs after the base shuts down.
        expirer.interrupt();
        try {
            expirer.join();
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag, which catching cleared.
            Thread.currentThread().interrupt();
        }
        super.shutdown();
    }

    @Override
    protected long currentTime() {
        return System.nanoTime();
    }

    @Override
    protected TimeUnit clockTimeUnit() {
        return TimeUnit.NANOSECONDS;
    }
}
