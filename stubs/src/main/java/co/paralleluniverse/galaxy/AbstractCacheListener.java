// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

import java.nio.ByteBuffer;

public abstract class AbstractCacheListener implements CacheListener {
    @Override
    public void invalidated(Cache cache, long id) {
    }

    @Override
    public void received(Cache cache, long id, long version, ByteBuffer data) {
    }

    @Override
    public void evicted(Cache cache, long id) {
    }

    @Override
    public void killed(Cache cache, long id) {
    }

    @Override
    public void messageReceived(byte[] message) {
    }
}
