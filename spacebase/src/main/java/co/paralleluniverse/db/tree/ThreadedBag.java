package co.paralleluniverse.db.tree;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An unordered collection that many worker threads may add to at once.
 */
public class ThreadedBag<E> extends AbstractCollection<E> {
    private final ConcurrentLinkedQueue<E> elements = new ConcurrentLinkedQueue<E>();

    @Override
    public boolean add(E e) {
        return elements.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
