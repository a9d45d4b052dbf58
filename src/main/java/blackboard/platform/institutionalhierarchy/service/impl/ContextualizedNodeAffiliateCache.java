/*
 * Keeps one process-wide cache of contextualized node affiliates, with one entry per node id and
 * affiliate group. Each entry is an AffiliateBolus that indexes affiliates by identifier and, for
 * lists, by associated object type. A write never changes a cached bolus. It builds a copy that
 * includes the new affiliates and puts that copy back under the same key. A read that finds
 * nothing stores an empty, incomplete bolus, so "get all" reads return empty lists until a full
 * list has been cached for that key.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.SimpleCache;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;

public class ContextualizedNodeAffiliateCache extends SimpleCache {
  private static final String CACHE_NAME = "contextualizedNodeAffiliates";
  private static final String CACHE_KEY_DELIMITER = "::";

  /**
   * Guava's memoize creates the single instance on the first get() and returns that same instance
   * afterwards, even across threads.
   */
  private static final Supplier<ContextualizedNodeAffiliateCache> CACHE_SUPPLIER = Suppliers
      .memoize(new Supplier<ContextualizedNodeAffiliateCache>() {
        @Override
        public ContextualizedNodeAffiliateCache get() {
          return new ContextualizedNodeAffiliateCache();
        }
      });

  public static ContextualizedNodeAffiliateCache get() {
    return CACHE_SUPPLIER.get();
  }

  /**
   * Private, so callers can only reach the cache through get().
   */
  private ContextualizedNodeAffiliateCache() {
    super(CACHE_NAME);
  }

  /**
   * Returns a copy of the cached affiliate, or null on cache miss.
   * 
   * @return null on cache miss.
   */
  public ContextualizedNodeAffiliate<?> getContextualizedNodeAffiliate(final Id nodeId, final String affiliateGroupId,
      final String affiliateId,
      final AssociatedObjectType objectType) {
    // On a miss this stores an empty bolus, so even a lookup can write to the cache.
    final AffiliateBolus bolus = getNodeBolus(nodeId, affiliateGroupId);
    final ContextualizedNodeAffiliate<?> cachedAffiliate = bolus.getAffiliate(affiliateId, objectType);
    if (null != cachedAffiliate) {
      return new ContextualizedNodeAffiliate<>(cachedAffiliate);
    }
    return null;
  }

  /**
   * Returns an empty list if objectType is null and the complete list of affiliates for the given node id and
   * affiliate group has not been cached.
   */
  public List<ContextualizedNodeAffiliate<?>> getContextualizedNodeAffiliates(final Id nodeId,
      final String affiliateGroupId,
      final AssociatedObjectType objectType) {
    // With a null type, an incomplete bolus gives an empty list. The ArrayList gives the caller a
    // list separate from the live view of the bolus map.
    final AffiliateBolus bolus = getNodeBolus(nodeId, affiliateGroupId);
    if (null == objectType) {
      return new ArrayList<>(bolus.getAllAffiliates()); // bolus.getAllAffiliates() returns a Collection
    }
    // When the type is present this returns the bolus's own list, not a copy. Otherwise it returns
    // an immutable empty list.
    return bolus.getAllAffiliatesForObjectType(objectType);
  }

  /**
   * A single add copies the existing bolus, keeps its completeness flag and adds the affiliate to
   * the identifier index only, so the per-type lists are left unchanged.
   */
  public void cacheNodeAffiliate(final Id nodeId, final ContextualizedNodeAffiliate<?> ca) {
    final String affiliateGroupId = ca.getContext().getAffiliateGroupId();
    final AffiliateBolus cachedBolus = getCachedNodeBolus(nodeId, affiliateGroupId);

    final AffiliateBolus bolus = new AffiliateBolus(cachedBolus, ca);
    cacheNodeBolus(bolus, nodeId, affiliateGroupId);
  }

  /**
   * This sets the value for the cached collection so the list should be complete.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void cacheNodeAffiliates(final Id nodeId, final List<ContextualizedNodeAffiliate<? extends NodeAffiliate>> cas) {
    // An empty list is a no-op. Otherwise the group id comes from the first element and is used as
    // the key for every element.
    if (null == cas) {
      throw new IllegalArgumentException("The list of contextualized affiliates must not be null");
    }
    if (!CollectionUtils.isEmpty(cas)) {
      final NodeAffiliateContext c = cas.iterator().next().getContext();
      final String affiliateGroupId = c.getAffiliateGroupId();
      final AffiliateBolus cachedBolus = getCachedNodeBolus(nodeId, affiliateGroupId);

      // The raw cast is needed because a List of ContextualizedNodeAffiliate<? extends
      // NodeAffiliate> is not assignable to Collection<ContextualizedNodeAffiliate<?>>.
      final AffiliateBolus bolus = new AffiliateBolus(cachedBolus, (Collection) cas);
      cacheNodeBolus(bolus, nodeId, affiliateGroupId);
    }
  }

  /**
   * Flushes the cached affiliates of the affiliate group for all children of the node.
   */
  public void clearForNode(final Id nodeId, final String affiliateGroupId) {
    // Flushes the key of each node returned by loadAllChildren for this group. If loading fails,
    // the error is logged and nothing is flushed.
    try {
      final List<Node> nodes = NodeManagerFactory.getHierarchyManager().loadAllChildren(nodeId);
      for (final Node node : nodes) {
        getCache().flush(CACHE_NAME, getCacheKey(node.getNodeId(), affiliateGroupId));
      }
    } catch (final PersistenceException e) {
      LogServiceFactory.getInstance().logError("Error getting the list of nodes to clear cache for", e);
    }
  }

  /**
   * Drops every entry in this cache region, for all nodes and groups.
   */
  public void clear() {
    getCache().flushAll(CACHE_NAME);
  }

  /**
   * Joins the id's external string and the group with "::", for example X and G give "X::G".
   */
  private String getCacheKey(final Id nodeId, final String affiliateGroupId) {
    return nodeId.getExternalString() + CACHE_KEY_DELIMITER + affiliateGroupId;
  }

  /**
   * The stored empty bolus is incomplete, so later single adds build on it without marking it
   * complete.
   */
  private AffiliateBolus getNodeBolus(final Id nodeId, final String affiliateGroupId) {
    final AffiliateBolus cachedBolus = getCachedNodeBolus(nodeId, affiliateGroupId);
    if (null != cachedBolus) {
      return cachedBolus;
    }

    final AffiliateBolus bolus = new AffiliateBolus(null, false);
    cacheNodeBolus(bolus, nodeId, affiliateGroupId);
    return bolus;
  }

  private AffiliateBolus getCachedNodeBolus(final Id nodeId, final String affiliateGroupId) {
    final String mapKey = getCacheKey(nodeId, affiliateGroupId);
    return (AffiliateBolus) getCache().get(CACHE_NAME, mapKey);
  }

  /**
   * Throws NullPointerException for a null bolus, so a null value is never stored.
   */
  private void cacheNodeBolus(final AffiliateBolus bolus, final Id nodeId, final String affiliateGroupId) {
    Preconditions.checkNotNull(bolus);
    final String mapKey = getCacheKey(nodeId, affiliateGroupId);
    getCache().put(CACHE_NAME, mapKey, bolus);
  }

  /**
   * A bolus is never changed after its constructor returns. Each change builds a new bolus from
   * the old one.
   */
  private static class AffiliateBolus {
    private final Map<String, ContextualizedNodeAffiliate<?>> _map; // use this for specific retrieves
    private final Map<AssociatedObjectType, List<ContextualizedNodeAffiliate<?>>> _mapByObjectType; // use this for
                                                                                                    // retrieves by
                                                                                                    // object type
    private final boolean _bolusComplete;

    /**
     * With no existing bolus, this creates fresh maps using load factor 0.9 and concurrency level
     * 1. With an existing bolus, it copies both maps. Completeness never goes back: once a bolus
     * is complete, every later copy stays complete.
     */
    private AffiliateBolus(final AffiliateBolus existing, final boolean bolusComplete) {
      if (null == existing) {
        _map = new ConcurrentHashMap<>(16, 0.9f, 1);
        _mapByObjectType = new ConcurrentHashMap<>(16, 0.9f, 1);
        _bolusComplete = bolusComplete;
      } else {
        // Shallow copies: the per-type lists are shared with the earlier bolus, so a full list
        // rebuilds the lists of its types in fresh lists rather than appending to the shared ones.
        _map = new ConcurrentHashMap<>(existing._map);
        _mapByObjectType = new ConcurrentHashMap<>(existing._mapByObjectType);
        _bolusComplete = bolusComplete || existing._bolusComplete;
      }
    }

    public AffiliateBolus(final AffiliateBolus existing, final ContextualizedNodeAffiliate<?> ca) {
      this(existing, false);
      addAffiliate(ca);
    }

    /**
     * The first pass removes each object type that appears in the list, so the second pass
     * collects those types into new lists. For example, a cached Course list [a] plus a new list
     * [b] of type Course gives a new Course list [b] and leaves [a] untouched. Affiliates with a
     * null type go only into the identifier index.
     */
    public AffiliateBolus(final AffiliateBolus existing,
        final Collection<ContextualizedNodeAffiliate<?>> caList) {
      this(existing, true);
      for (final ContextualizedNodeAffiliate<?> ca : caList) {
        if (null != ca.getContext().getAssociatedObjectType()) {
          _mapByObjectType.remove(ca.getContext().getAssociatedObjectType());
        }
      }
      for (final ContextualizedNodeAffiliate<?> ca : caList) {
        addAffiliate(ca);
        addAffiliateForObjectType(ca);
      }
    }

    /**
     * The key uses the affiliate's own applicable node object type, while the per-type index uses
     * the context's associated object type.
     */
    private void addAffiliate(final ContextualizedNodeAffiliate<?> ca) {
      Preconditions.checkNotNull(ca);
      final NodeAffiliate a = ca.getNodeAffiliate();
      Preconditions.checkNotNull(a);

      final String key = buildCacheKey(a.getAffiliateIdentifier(), a.getApplicableNodeObjectType());
      _map.put(key, ca);
    }

    private void addAffiliateForObjectType(final ContextualizedNodeAffiliate<?> ca) {
      final AssociatedObjectType associatedObjectType = ca.getContext().getAssociatedObjectType();
      if (null == associatedObjectType) {
        return;
      }
      // Inside the list constructor this finds either nothing or a list built earlier in the same
      // pass, because the first pass removed the old lists.
      List<ContextualizedNodeAffiliate<?>> list = getAllAffiliatesForObjectType(associatedObjectType);
      if (CollectionUtils.isEmpty(list)) {
        list = new ArrayList<>();
        _mapByObjectType.put(ca.getContext().getAssociatedObjectType(), list);
      }
      list.add(ca);
    }

    /*
     * The object type may be null so build key accordingly.
     */
    private String buildCacheKey(final String affiliateId, final AssociatedObjectType objectType) {
      // For example, affiliate "a1" with Course gives "a1::Course", and with a null type gives
      // just "a1".
      final StringBuilder sb = new StringBuilder(affiliateId);
      if (null != objectType) {
        sb.append(CACHE_KEY_DELIMITER).append(objectType.name());
      }
      return sb.toString();
    }

    public ContextualizedNodeAffiliate<?> getAffiliate(final String affiliateId,
        final AssociatedObjectType objectType) {
      return _map.get(buildCacheKey(affiliateId, objectType));
    }

    /**
     * Cannot modify the collection returned by this if the bolus is not complete!
     */
    public Collection<ContextualizedNodeAffiliate<?>> getAllAffiliates() {
      // The returned collection is a live view backed by _map.
      if (_bolusComplete) {
        return _map.values();
      }
      return Collections.emptyList();
    }

    public List<ContextualizedNodeAffiliate<?>> getAllAffiliatesForObjectType(final AssociatedObjectType objectType) {
      // Any type with no cached list, or a null type, falls through to the immutable empty list.
      if ((null != objectType) && _mapByObjectType.containsKey(objectType)) {
        return _mapByObjectType.get(objectType);
      }
      // we are returning an empty list regardless of whether full bolus has been cached
      return Collections.emptyList();
    }
  }
}
