// Stand-in for the fork-join preview library: a thin layer over the JDK map, written from its callers in this repository.
package jsr166e;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashMapV8<K, V> extends ConcurrentHashMap<K, V> {
}
