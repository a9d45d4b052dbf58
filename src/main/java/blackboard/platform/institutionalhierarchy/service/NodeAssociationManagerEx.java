/*
 * Extends the public association API with internal operations. These cover dissociation that can
 * also remove indirect links, batched associate/dissociate updates, paged loads, orphan lookup,
 * and SIS-style writes that carry a data source and a batch uid.
 * NodeManagerExFactory.getAssociationManagerEx supplies the instance.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.data.Identifiable;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.institutionalhierarchy.AssociatedNodeObject;
import blackboard.platform.institutionalhierarchy.PagedAssociatedNodeObject;

import java.util.List;

public interface NodeAssociationManagerEx extends NodeAssociationManager
{
    /**
     * fullIndirectDissociation selects whether indirect associations are removed as well as the
     * direct one.
     */
    @Transaction
    public abstract void dissociateFromNode( List<Id> objectIds,
							                 ObjectType objectType,
							                 Id nodeId,
							                 boolean fullIndirectDissociation) throws InstitutionalHierarchyException,
								                                                      PersistenceException;

    /**
     * Applies both lists to the same node and object type in a single transactional call.
     */
    @Transaction
    public abstract void updateAssociations(Id nodeId,
                                            ObjectType objectType,
                                            List<Id> associate,
                                            List<Id> dissociate) throws PersistenceException, InstitutionalHierarchyException;

    /**
     * Paged form of loadAssociations. pageOffset, pageSize and orderBy choose the slice, and
     * returnObjects chooses whether the full objects come back. It is not marked abstract, which
     * makes no difference in an interface.
     */
    public <T extends Identifiable> PagedAssociatedNodeObject<T> loadAssociations( Id nodeId,
                                                                                   String[] includes,
                                                                                   AssociationType aType,
                                                                                   Class<T> bbObjectClass,
                                                                                   boolean returnObjects,
                                                                                   int pageOffset,
                                                                                   int pageSize,
                                                                                   String orderBy ) throws InstitutionalHierarchyException,
                                                                                                           PersistenceException;

    public abstract List<Node> loadAssociatedNodes( Id objectId,
                                                    ObjectType objectType,
                                                    boolean fullHierarchyAssociation) throws PersistenceException;


    /**
     * Takes no node argument: it looks up associated objects of the given type across the whole
     * hierarchy.
     */
    public abstract <T extends Identifiable> List<AssociatedNodeObject<T>> loadOrphanedAssociatedObjects(ObjectType objectType, String[] includes) throws PersistenceException;
    
    /**
     * Records the data source and batch uid on the new association. createNodeAdmins is a boxed
     * Boolean, so callers may pass null, whereas updateAssociationForSIS takes a primitive
     * boolean.
     */
    @Transaction
    public abstract void associateToNodeForSIS( Id objectId,
										        ObjectType objectType,
										        Id nodeId,
										        Id dataSourceId,
                                                String batchUID,
                                                Boolean createNodeAdmins) throws InstitutionalHierarchyException,
											      	                             PersistenceException;

    @Transaction
    public void updateAssociationDataSourceKey(ObjectType objectType, Id associatedObjectId, Id nodeId, Id dataSourceId) throws PersistenceException, InstitutionalHierarchyException;
    
    @Transaction
    public abstract void dissociateFromNodeForSIS( Id objectId, ObjectType objectType, Id nodeId, Id dataSourceId ) throws InstitutionalHierarchyException,
    PersistenceException;

    /**
     * Looks an association up by its batch uid and returns it as a NodeAssociationBean. Like
     * loadAssociationBatchUID, it declares only the unchecked PersistenceRuntimeException.
     */
    public NodeAssociationBean loadAssociationByBatchUID(String batchUID,ObjectType objectType) throws PersistenceRuntimeException;

    /**
     * Reverse of loadAssociationByBatchUID: returns the batch uid stored for an object, type and
     * node.
     */
    public String loadAssociationBatchUID(Id objectId, ObjectType objectType, Id nodeId) throws PersistenceRuntimeException;
    
    @Transaction
    public abstract void updateAssociationForSIS(Id objectId, ObjectType objectType, Id nodeId, Id dataSourceId, boolean createNodeAdmin) throws PersistenceException;

    /**
     * Course overload that also carries a data source key and an associated data item key.
     */
    @Transaction
    public abstract void associateCourseToNodes( Id courseId,
                                                 List<Id> nodeIds,
                                                 Id dataSourcekey,
                                                 Id associatedDataItemKey) throws InstitutionalHierarchyException,
                                                                                  PersistenceException;


    public abstract void persistUserAssociationBatchUID( Id targetObjectId,
                                                          String batchUid,
                                                          Id nodeId) throws PersistenceException,
                                                                                InstitutionalHierarchyException;
}
