/*
 * Holds a stored element with its box. Only code in this package sets the box, through setAABB,
 * and getAABB returns it as stored, null until set.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;

/**
 * A stored element with its box.
 */
public class RData<R, T> extends Data<R, T> implements AABounded {
    protected AABB aabb;

    public RData(Object data) {
        super(data);
    }

    @Override
    public AABB getAABB() {
        return aabb;
    }

    void setAABB(AABB aabb) {
        this.aabb = aabb;
    }
}
