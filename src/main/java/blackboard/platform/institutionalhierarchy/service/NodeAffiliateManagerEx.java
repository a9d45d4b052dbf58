package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

import java.util.List;

/**
 * Does not extend NodeAffiliateManager. The factory backs both with NodeAffiliateManagerImpl, so
 * one implementation class must satisfy both interfaces.
 */
public interface NodeAffiliateManagerEx<T extends NodeAffiliate>
{
    public void createAffiliates( NodeAffiliateModule<T> module, NodeInternal node) throws PersistenceException,
                                                                                          InstitutionalHierarchyException;

    public NodeAffiliateContext save( NodeAffiliate item,
                           NodeAffiliateContext.LockProfile locks,
                           Id nodeId,
                           boolean updateNodeMetaLocks) throws InstitutionalHierarchyException;

    /**
     * Lock-insensitive form of the lookup. It takes an item name, where
     * NodeAffiliateManager.loadContextualizedAffiliate takes an item uid.
     */
    public ContextualizedNodeAffiliate<T> loadContextualizedAffiliateLockInsensitive( Id nodeId,
                                                                                      String itemName,
                                                                                      AssociatedObjectType objectType) throws PersistenceException;
    /**
     * Operates on all objects of the given type, whose parent node is the given node (not lineage aware).
     */
    public void clearNodeLockOverride( Id nodeId,
                                      String itemName,
                                      AssociatedObjectType objectType) throws PersistenceException;

    /**
     * Operates like. {@link #clearNodeLockOverride(blackboard.persist.Id, String, blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType)}
     * but traverses the entire node tree recursively. Ordinarily the caller can traverse the nodes in the usual way according to
     * {@link #loadChildNodesWithNodeLockOverrides} but not if a repair is being done on and an affiliate may suffer from a
     * dangling lock override reference.
     */
    public void clearNodeLockOverrideInNodeHierarchy( Id nodeId,
                                                     String itemUid,
                                                     AssociatedObjectType objectType,
                                                     boolean traverse) throws PersistenceException;
    /**
     *  Return node IDs which have any node lock overrides in their first-line children.
     *  <p>
     * If the itemName is <code>-1</code> then children of any parent node may be returned.
     *
     * @param nodeId Node ID of which to find child nodes
     * @param itemName String ID of the object to look for node lock overrides
     * @param parentUid Maximum parentUid for the objects to be counted.
     * @param objectType Type of objects to query
     * @return List of Id objects for nodes itemName node lock overrides.
     */
    public List<Id> loadChildNodesWithNodeLockOverrides( Id nodeId,
                                                         String itemName,
                                                         String parentUid,
                                                         AssociatedObjectType objectType) throws PersistenceException;

    /**
     * Answers for the whole branch under nodeId. It takes no item or object type, so any override
     * in the branch counts.
     */
    public boolean nodeHasNodeLockOverrideInBranch( Id nodeId) throws PersistenceException;
}
