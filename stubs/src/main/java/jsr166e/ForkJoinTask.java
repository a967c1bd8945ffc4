// Stand-in for the fork-join preview library: a thin layer over the JDK task, written from its callers in this repository.
package jsr166e;

public abstract class ForkJoinTask<V> extends java.util.concurrent.ForkJoinTask<V> {
}
