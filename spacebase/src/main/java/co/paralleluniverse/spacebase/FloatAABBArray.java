/*
 * Adds float-valued setters for one entry's min or max, so doubles must be narrowed first.
 */
package co.paralleluniverse.spacebase;

interface FloatAABBArray extends AABBArray {
    void min(int index, int dim, float value);

    void max(int index, int dim, float value);
}
