// Stand-in for the fiber library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.fibers;

/**
 * Marks methods that may suspend a fiber. Fibers here run on threads of their own, so it is never
 * thrown.
 */
public class SuspendExecution extends Exception {
}
