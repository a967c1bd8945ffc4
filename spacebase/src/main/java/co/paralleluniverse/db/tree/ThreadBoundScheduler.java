/*
 * Runs each job on a single thread. execute installs a task executor that calls task.cont on every
 * submitted descriptor, then runs the job and calls done. This happens on the caller's thread, or
 * through one Runnable handed to the configured ExecutorService. The parent class counts pending
 * work: getQueueLength reports it and awaitIdle polls it. awaitDone shuts the executor down, so no
 * later job can be handed to it.
 */
package co.paralleluniverse.db.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The scheduler of a builder with no executor or a ThreadPoolExecutor: all the tasks of a job run
 * one after another, depth first, on one thread: the caller's, or one of the executor's.
 */
public class ThreadBoundScheduler<R, Txn> extends ConcurrentScheduler<R, Txn> {
    private final ExecutorService executor;

    public ThreadBoundScheduler(DbStore<R, Txn> store, DbBuilder builder) {
        super(store, builder);
        this.executor = builder.getExecutor();
    }

    @Override
    public int getQueueLength() {
        return numPending();
    }

    @Override
    public Collection<Object> createCollection() {
        return new ArrayList<Object>();
    }

    @Override
    public void execute(Scheduler.Job<R> schedulerJob) {
        super.execute(schedulerJob);
        final Job<R, Txn> job = (Job<R, Txn>) schedulerJob;
        job.setInitialExecutor(new ThreadBoundTaskExecutor(job));
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                job.run();
                job.done();
            }
        };
        // Without an executor, the whole job runs before execute returns.
        if (executor != null)
            executor.execute(run);
        else
            run.run();
    }

    @Override
    public void awaitIdle() throws InterruptedException {
        // Polls every 10 ms until no job is pending; there is no timeout.
        while (numPending() > 0)
            Thread.sleep(10);
    }

    @Override
    public void awaitDone(long timeout) throws InterruptedException {
        if (executor != null) {
            executor.shutdown();
            executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
        }
    }

    private class ThreadBoundTaskExecutor implements TaskExecutor<R, Txn> {
        private final Job<R, Txn> job;

        ThreadBoundTaskExecutor(Job<R, Txn> job) {
            this.job = job;
        }

        @Override
        public void run(ConcurrentSchedulerTask<R, Txn> task) {
        }

        @Override
        public void submitTasks(ConcurrentSchedulerTask<R, Txn> task, Collection<? extends OpDescriptor<R>> ods) {
            // Continues each descriptor in turn, on the same task and thread, in the order given.
            for (OpDescriptor<R> od : ods)
                task.cont(od);
        }

        @Override
        public TaskAux createTaskAux() {
            return null;
        }

        @Override
        public void internalJoin() {
            job.join();
        }

        @Override
        public boolean internalJoin(long timeout, TimeUnit unit) {
            // An interrupt while waiting is rethrown unchecked, wrapped in a RuntimeException.
            try {
                return job.join(timeout, unit);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
