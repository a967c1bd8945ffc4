/*
 * Keys naming the settings that shape a spatial tree.
 */
package co.paralleluniverse.spacebase;

enum TreeParams {
    DIMENSIONS, M, m, p, COMPRESSED, DOUBLE, VOLUME_THRESHOLD_FOR_DEMOTE, VOLUME_THRESHOLD_FOR_PROMOTE
}
