// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * A grid node. All nodes live in this process and share one set of lines. getInstance() is the
 * node bound to the current thread, or node 0. A thread is bound by runAs, by the threads of
 * threadFactory(), and while delivering the node's messages.
 */
public class Grid {
    private static final Map<Short, Grid> NODES = new ConcurrentHashMap<>();
    private static final ThreadLocal<Grid> CURRENT = new ThreadLocal<>();
    private static final AtomicLong TOPIC_IDS = new AtomicLong();

    final short id;
    final LocalStore store = new LocalStore(this);
    private final Map<Object, List<MessageListener>> topics = new ConcurrentHashMap<>();
    private final ExecutorService delivery;
    private final Messenger messenger = new Messenger() {
        @Override
        public void addMessageListener(String topic, MessageListener listener) {
            listen(topic, listener);
        }

        @Override
        public void addMessageListener(long topic, MessageListener listener) {
            listen(topic, listener);
        }

        @Override
        public void removeMessageListener(long topic, MessageListener listener) {
            final List<MessageListener> ls = topics.get(topic);
            if (ls != null)
                ls.remove(listener);
        }

        @Override
        public long createTopic() {
            return TOPIC_IDS.incrementAndGet();
        }

        @Override
        public void send(short node, String topic, byte[] data) {
            post(node, topic, data);
        }

        @Override
        public void send(short node, long topic, byte[] data) {
            post(node, topic, data);
        }
    };

    private Grid(short id) {
        this.id = id;
        this.delivery = Executors.newSingleThreadExecutor(r -> {
            final Thread t = new Thread(() -> {
                CURRENT.set(this);
                r.run();
            }, "grid-node-" + id + "-messages");
            t.setDaemon(true);
            return t;
        });
    }

    public static Grid getInstance() throws InterruptedException {
        final Grid g = CURRENT.get();
        return g != null ? g : getInstance((short) 0);
    }

    /**
     * The node with this id, created on first use.
     */
    public static Grid getInstance(short nodeId) {
        return NODES.computeIfAbsent(nodeId, Grid::new);
    }

    static Collection<Grid> nodes() {
        return NODES.values();
    }

    /**
     * Runs task with the current thread bound to this node.
     */
    public <V> V runAs(Supplier<V> task) {
        final Grid prev = CURRENT.get();
        CURRENT.set(this);
        try {
            return task.get();
        } finally {
            CURRENT.set(prev);
        }
    }

    /**
     * Worker threads bound to this node, for the fork-join pool of a store on this node.
     */
    public ForkJoinPool.ForkJoinWorkerThreadFactory threadFactory() {
        return pool -> new ForkJoinWorkerThread(pool) {
            @Override
            protected void onStart() {
                super.onStart();
                CURRENT.set(Grid.this);
            }
        };
    }

    public Store store() {
        return store;
    }

    public Messenger messenger() {
        return messenger;
    }

    public Cluster cluster() {
        return () -> id;
    }

    /**
     * Runs r on this node's message thread, after the messages already sent to it.
     */
    void deliver(Runnable r) {
        delivery.execute(r);
    }

    private void listen(Object topic, MessageListener listener) {
        topics.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Messages to a topic that has no listener on that node when they arrive are dropped.
     */
    private void post(short node, Object topic, byte[] data) {
        final Grid to = getInstance(node);
        to.deliver(() -> {
            for (MessageListener l : to.topics.getOrDefault(topic, List.of()))
                l.messageReceived(id, data);
        });
    }
}
