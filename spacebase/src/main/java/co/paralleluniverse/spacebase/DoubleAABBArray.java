/*
 * Adds double-valued setters for one entry's min or max in a single dimension.
 */
package co.paralleluniverse.spacebase;

interface DoubleAABBArray extends AABBArray {
    void min(int index, int dim, double value);

    void max(int index, int dim, double value);
}
