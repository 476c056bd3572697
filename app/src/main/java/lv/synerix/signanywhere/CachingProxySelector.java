/*
 * Wraps another proxy selector and remembers its answer for each scheme, host and port, so
 * repeated lookups skip the wrapped selector. select checks the concurrent map first and calls
 * resolveAndCache only on a miss; resolveAndCache stores an unmodifiable copy of the answer.
 * Failures reported through connectFailed go straight to the wrapped selector and leave the cache
 * as it is.
 */
package lv.synerix.signanywhere;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

/**
 * Caches the proxies chosen by the wrapped selector per scheme, host and port.
 */
class CachingProxySelector extends ProxySelector {

    private final ProxySelector delegate;
    private final Map<String, List<Proxy>> cache = new ConcurrentHashMap<>();

    CachingProxySelector(ProxySelector toWrap) {
        this.delegate = toWrap;
    }

    @Override
    public List<Proxy> select(URI uri) {

        // With no wrapped selector or no URI, a direct connection is returned and nothing is
        // cached.
        if (delegate == null || uri == null) {
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        String key = cacheKey(uri);
        List<Proxy> cached = cache.get(key);
        if (cached != null) {
            return cached;
        }

        // Only a miss logs this warning, because only a miss calls the wrapped selector.
        if (Platform.isFxApplicationThread()) {
            ProxySettings.logger.warn("Network request attempted on JavaFX UI thread for {}!", uri);
        }

        return resolveAndCache(uri, key);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        if (delegate != null) {
            delegate.connectFailed(uri, sa, ioe);
        }
    }

    private List<Proxy> resolveAndCache(URI uri, String key) {
        List<Proxy> resolved = delegate.select(uri);

        List<Proxy> toCache;
        // A null or empty answer is stored as a direct connection, so callers always get a
        // non-empty list.
        if (resolved == null || resolved.isEmpty()) {
            toCache = Collections.singletonList(Proxy.NO_PROXY);
        }
        else {
            // Copied and wrapped, so neither the wrapped selector nor a caller can change the
            // cached entry afterwards.
            toCache = Collections.unmodifiableList(new ArrayList<>(resolved));
        }

        cache.put(key, toCache);
        return toCache;
    }

    private String cacheKey(URI uri) {
        // A URI without a port gives -1 here, so it is cached apart from the same host with its
        // port written out. Path and query are not part of the key.
        return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
    }
}
