/*
 * Holds an element paired with its bounding box; both are final, set once in the constructor, and
 * toString prints both.
 */
package co.paralleluniverse.spacebase;

/**
 * An element with its bounding box.
 */
public class ElementAndBounds<T> {
    private final T element;
    private final AABB bounds;

    /**
     * Neither argument is checked, so a null element or bounds is stored as given.
     */
    public ElementAndBounds(T element, AABB bounds) {
        this.element = element;
        this.bounds = bounds;
    }

    public T getElement() {
        return element;
    }

    public AABB getBounds() {
        return bounds;
    }

    @Override
    public String toString() {
        return "ElementAndBounds{element: " + element + " bounds: " + bounds + '}';
    }
}
