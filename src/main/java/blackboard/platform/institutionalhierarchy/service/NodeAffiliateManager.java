/*
 * Declares the service for node affiliates of a single type T. It offers loads that wrap each
 * affiliate with its context for a node and an object type, plus save, introduce and delete, which
 * are the three methods marked @Transaction. NodeManagerExFactory.getAffiliateManager hands out
 * instances bound to a given NodeAffiliateModule<T> and builds a new implementation on each call.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

import java.util.List;

public interface NodeAffiliateManager<T extends NodeAffiliate>
{
    /**
     * Returns the affiliates of the given object type at the node as ContextualizedNodeAffiliate
     * wrappers. The heavy variant below also hydrates each affiliate completely.
     */
    public List<ContextualizedNodeAffiliate<T>> loadContextualizedAffiliates( Id nodeId,
                                                                              AssociatedObjectType objectType) throws PersistenceException;

    /**
     * Compared to {@link #loadContextualizedAffiliates(Id, AssociatedObjectType)}, will hydrate the node affiliate completely
     */
    public List<ContextualizedNodeAffiliate<T>> loadHeavyContextualizedAffiliates( Id nodeId,
                                                                                   AssociatedObjectType objectType) throws PersistenceException;

    public ContextualizedNodeAffiliate<T> loadContextualizedAffiliate( Id nodeId,
                                                                      String itemUid,
                                                                      AssociatedObjectType objectType) throws PersistenceException;

    /**
     * Persists the item against the node under the given lock profile and returns the resulting
     * NodeAffiliateContext. Failures are declared as InstitutionalHierarchyException, not
     * PersistenceException.
     */
    @Transaction
    public NodeAffiliateContext save( T item,
                           NodeAffiliateContext.LockProfile locks,
                           Id nodeId) throws InstitutionalHierarchyException;

    @Transaction
    public T introduceAffiliate( T item,
                                 Id nodeId) throws PersistenceException;

    /**
     * Declares no checked exception, unlike every other method here.
     */
    @Transaction
    public void delete( T item);
}
