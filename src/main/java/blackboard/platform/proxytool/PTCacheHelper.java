package blackboard.platform.proxytool;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.ws.WsClient;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;

/**
 * Caches are unbounded and not expiry-based; staleness across nodes is detected only through the
 * shared registry timestamp.
 */
public class PTCacheHelper {

    private static final Cache<Id, ProxyTool> proxyTools = CacheBuilder.newBuilder().build();
    private static final Cache<Id, Id> wsMapToPt = CacheBuilder.newBuilder().build();
    private static final Cache<String, Id> appMapToPt = CacheBuilder.newBuilder().build();
    private static final Cache<String, Id> guidMapToPt = CacheBuilder.newBuilder().build();
    private static final Cache<Id, ArrayList<BbLocale>> localeMapToPtid = CacheBuilder.newBuilder().build();

    public static final String REGISTRY_PROXY_TOOL_LAST_CHANGE_TIME = "proxytool_last_change";
    /**
     * Holds the registry value this node last synced with; null forces the next freshness check to
     * clear the caches.
     */
    private static String lastUpdate = null; // store a local last check

    private static void reloadOtherNodes() {
        // Writing a new timestamp makes every other node's lastUpdate differ, so their next
        // cacheIsCurrent call clears their caches.
        SystemRegistryUtil.setString(REGISTRY_PROXY_TOOL_LAST_CHANGE_TIME, "" + System.currentTimeMillis());
        // Reads the value back instead of keeping the written one, so this node compares against
        // exactly what the registry returns.
        lastUpdate = SystemRegistryUtil.getRawString(REGISTRY_PROXY_TOOL_LAST_CHANGE_TIME, null);
    }

    private static boolean cacheIsCurrent() {
        // Any mismatch, including a missing registry value, empties the main caches;
        // localeMapToPtid is never cleared here.
        if ((lastUpdate != null) && lastUpdate.equals(SystemRegistryUtil.getRawString(REGISTRY_PROXY_TOOL_LAST_CHANGE_TIME, null))) {
            return true;
        } else {
            proxyTools.invalidateAll();
            wsMapToPt.invalidateAll();
            appMapToPt.invalidateAll();
            guidMapToPt.invalidateAll();
            lastUpdate = SystemRegistryUtil.getRawString(REGISTRY_PROXY_TOOL_LAST_CHANGE_TIME, null);
            // If no timestamp exists yet, one is written so that later checks can succeed instead
            // of clearing the caches on every call.
            if (lastUpdate == null) {
                reloadOtherNodes();
            }
            // Returning false after clearing the caches makes the caller treat the request as a
            // miss even if the entry was just added.
            return false;
        }
    }

    /**
     * Gets a tool proxy with a given Id from cache. The cache is checked for
     * freshness and the tool proxy is returned if found.
     *
     * @param key key for tool proxy on proxyTools cache
     *
     */
    public static ProxyTool getFromCache(Id key) {
        if (cacheIsCurrent()) {
            // WsClient ids are first mapped to the proxy tool id through wsMapToPt; other ids are
            // looked up directly.
            if (key.getDataType().equals(WsClient.DATA_TYPE)) {
                key = wsMapToPt.getIfPresent(key);
                if (key == null) {
                    return null;
                }
                return proxyTools.getIfPresent(key);
            }
            return proxyTools.getIfPresent(key);
        } else {
            return null;
        }
    }

    /**
     * Gets a tool proxy with a given GUID from cache. The cache is checked for
     * freshness and the tool proxy is returned if found.
     *
     * @param guid key for tool proxy
     *
     */
    public static ProxyTool getFromCacheWithGUID(String guid) {
        // A stale check yields null after clearing the caches, so the caller reloads from the
        // source.
        Id ptId = cacheIsCurrent() ? guidMapToPt.getIfPresent(guid) : null;
        if (ptId != null) {
            return proxyTools.getIfPresent(ptId);
        } else {
            return null;
        }
    }

    /**
     * Gets a tool proxy with a given application from cache. The cache is
     * checked for freshness and the tool proxy is returned if found.
     *
     * @param application key for a tool proxy
     *
     */
    public static ProxyTool getFromCache(String application) {
        if (cacheIsCurrent()) {
            Id key = appMapToPt.getIfPresent(application);
            if (null != key) {
                return proxyTools.getIfPresent(key);
            }
        }
        return null;
    }

    /**
     * Removes a tool proxy from cache.
     *
     * @param pt tool proxy to remove from cache
     *
     */
    public static void removeFromCache(ProxyTool pt) {
        Id wsid = pt.getWsClientId();
        proxyTools.invalidate(pt.getId());
        wsMapToPt.invalidate(wsid);
        guidMapToPt.invalidate(pt.getOurGuid());
        // The application keys for this tool are not tracked, so all application mappings are
        // dropped.
        appMapToPt.invalidateAll();
        reloadOtherNodes();
    }

    /**
     * Adds a tool proxy to cache.
     *
     * @param application for identifying tool
     * @param pt tool proxy
     *
     */
    public static void addToCache(String application, ProxyTool pt) {
        if (pt == null) {
            return;
        }
        // Nothing here refreshes the registry timestamp, so other nodes are not told about
        // additions.
        wsMapToPt.put(pt.getWsClientId(), pt.getId());
        proxyTools.put(pt.getId(), pt);
        guidMapToPt.put(pt.getOurGuid(), pt.getId());
        if (null != application) {
            appMapToPt.put(application, pt.getId());
        }
    }

    public static void updateCache(ProxyTool pt) {
        // Only the id entry is replaced; the guid, ws and application mappings keep pointing at
        // the same id.
        proxyTools.put(pt.getId(), pt);
        reloadOtherNodes();
    }

    public static void addBbLocaleToCache(Id ptid, BbLocale locale) {
        // Check-then-put is not atomic, so two concurrent first adds for one ptid can lose a
        // locale.
        if (localeMapToPtid.getIfPresent(ptid) == null) {
            ArrayList<BbLocale> list = new ArrayList<BbLocale>();
            list.add(locale);
            localeMapToPtid.put(ptid, list);
        } else {
            localeMapToPtid.getIfPresent(ptid).add(locale);
        }
    }

    public static void flushBbLocaleToCache(Id ptid) {
        localeMapToPtid.invalidate(ptid);
    }

    public static ArrayList<BbLocale> getBbLocalesForPt(final Id ptid) {
        if (localeMapToPtid.getIfPresent(ptid) == null) {
            return new ArrayList<BbLocale>();
        } else {
            // Returns the cached list itself, so changes made by the caller alter the cache
            // contents.
            return localeMapToPtid.getIfPresent(ptid);
        }

    }
}
