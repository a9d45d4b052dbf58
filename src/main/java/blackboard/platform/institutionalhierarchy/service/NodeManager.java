/*
 * Public, stable API for the node tree itself. It loads nodes by id, batch uid, root, ancestry or
 * children, checks root and child status, and saves, deletes or moves nodes. Only saveNode and
 * deleteNodes are marked @Transaction.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;

import java.util.List;

@PublicAPI(visibility = Visibility.Documented, volatility = Volatility.Stable)
public interface NodeManager
{
    /**
     * Throws KeyNotFoundException when no node has that id. loadNodeByBatchUid does the same for
     * batch uids.
     */
    public abstract Node loadNodeById( Id nodeId) throws KeyNotFoundException,
                                                         PersistenceException;

    public abstract Node loadNodeByBatchUid( String batchUid) throws KeyNotFoundException,
                                                                    PersistenceException;
    
    public abstract Node loadRootNode();
    
    /**
     * includeNode decides whether the node itself appears in the returned list alongside its
     * ancestors.
     */
    public abstract List<Node> loadNodeAncestry( Id nodeId, boolean includeNode) throws PersistenceException;
    
    /**
     * Declares no checked exception, unlike loadAllChildren.
     */
    public abstract List<Node> loadImmediateChildren( Id nodeId);
    
    public abstract List<Node> loadAllChildren( Id nodeId) throws PersistenceException;
    
    public abstract boolean hasChildren( Id nodeId) throws PersistenceException;
    
    public abstract boolean isRootNode( Id nodeId) throws PersistenceException;
        
    @Transaction
    public abstract void saveNode( Node node) throws InstitutionalHierarchyException,
                                                     PersistenceException;

    @Transaction
    public abstract void deleteNodes( List<Id> nodeIds) throws InstitutionalHierarchyException;
        
    public abstract void moveNode( Id sourceNodeId, Id destinationNodeId) throws InstitutionalHierarchyException;
    
    public abstract boolean isInstitutionalHierarchyAvailable() throws PersistenceException;
}
