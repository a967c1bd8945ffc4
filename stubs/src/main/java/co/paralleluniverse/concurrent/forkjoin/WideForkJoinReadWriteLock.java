// Stand-in for the fork-join task library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.concurrent.forkjoin;

/**
 * The lock made for stores built with wide locks. It behaves exactly as the narrow one; the type
 * only records the choice.
 */
public class WideForkJoinReadWriteLock extends ForkJoinReadWriteLock {
}
