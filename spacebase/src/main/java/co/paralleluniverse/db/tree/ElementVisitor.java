package co.paralleluniverse.db.tree;

public interface ElementVisitor<T> {
    /**
     * Called with null when the element no longer exists.
     */
    void visit(T elem);
}
