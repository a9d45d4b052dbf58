/*
 * Public, stable API for linking courses, organizations, users and other objects to hierarchy
 * nodes. Writes come in two shapes: many objects to one node, or one object to many nodes. Each
 * write has a generic form that takes an ObjectType and deprecated forms named per object kind,
 * and every write is marked @Transaction. Reads cover the objects linked to a node, filtered by
 * AssociationType, and the nodes and primary node linked to an object.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.data.course.Organization;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.institutionalhierarchy.AssociatedNodeObject;

import java.util.List;

@PublicAPI(visibility = Visibility.Documented, volatility = Volatility.Stable)
public interface NodeAssociationManager
{
    /**
     * Selects which associated objects a load returns. For example, if a course is associated
     * directly only with node A, then a load on A's child B finds it under ALL and INHERITED but
     * not under DIRECT.
     */
    public enum AssociationType {
        /**
         * Get All associated objects 
         */
        ALL,
        /**
         * Get only those that are directly associated 
         */
        DIRECT,
        /**
         * Get only those that are indirectly associated (i.e. thru hierarchy)
         * but without being associated to this node directly 
         */
        INHERITED
    }


    /**
     * Links every id in objectIds, all of the given objectType, to the single node nodeId.
     */
    @Transaction
    public abstract void associateToNode( List<Id> objectIds, ObjectType objectType,
                                          Id nodeId) throws InstitutionalHierarchyException,
                                                             PersistenceException;

    /**
     * Mirror of associateToNode: a single object is linked to each node in nodeIds.
     */
    @Transaction
    public abstract void associateToNodes( Id objectId, ObjectType objectType,
                                           List<Id> nodeIds) throws InstitutionalHierarchyException,
                                                                PersistenceException;
    
	/**
	 * Same list-plus-node shape as associateToNode, but without an ObjectType argument; the ids
	 * are named as course ids.
	 */
	@Deprecated
	@Transaction
    public abstract void associateCoursesToNode( List<Id> courseIds,
                                                 Id nodeId) throws InstitutionalHierarchyException,
                                                                   PersistenceException;

	/**
	 * One-to-many counterpart of associateCoursesToNode, taking the same shape as associateToNodes
	 * minus the ObjectType.
	 */
	@Deprecated
	@Transaction
    public abstract void associateCourseToNodes( Id courseId,
                                         List<Id> nodeIds) throws InstitutionalHierarchyException,
                                                           PersistenceException;
    
    /**
     * Organization counterpart of associateCoursesToNode.
     */
    @Deprecated
    @Transaction
    public abstract void associateOrganizationsToNode( List<Id> organizationIds,
                                                       Id nodeId) throws InstitutionalHierarchyException,
                                                                         PersistenceException;
    
    @Deprecated
    @Transaction
    public abstract void associateOrganizationToNodes( Id organizationId,
                                         List<Id> nodeIds) throws InstitutionalHierarchyException,
                                                           PersistenceException;
    
    /**
     * User counterpart of associateCoursesToNode.
     */
    @Deprecated
    @Transaction
    public abstract void associateUsersToNode( List<Id> userIds,
                                               Id nodeId) throws InstitutionalHierarchyException,
                                                                 PersistenceException;
    
    @Deprecated
    @Transaction
    public abstract void associateUserToNodes( Id userId,
                                         List<Id> nodeIds) throws InstitutionalHierarchyException,
                                                           PersistenceException;

    /**
     * Reverse of associateToNode: removes the link between each listed object and the node.
     */
    @Transaction
    public abstract void dissociateFromNode( List<Id> objectIds, ObjectType objectType,
                                             Id nodeId) throws InstitutionalHierarchyException,
                                                                PersistenceException;

    /**
     * Reverse of associateToNodes: removes the object's link to each listed node.
     */
    @Transaction
    public abstract void dissociateFromNodes( Id objectId, ObjectType objectType,
                                              List<Id> nodeIds) throws InstitutionalHierarchyException,
                                                                   PersistenceException;

    /**
     * Course-named counterpart of dissociateFromNode, with no ObjectType argument.
     */
    @Deprecated
    @Transaction
    public abstract void dissociateCoursesFromNode( List<Id> courseIds,
                                                    Id nodeId) throws InstitutionalHierarchyException,
                                                                      PersistenceException;
    
    @Deprecated
    @Transaction
    public abstract void dissociateCourseFromNodes( Id courseId,
                                                    List<Id> nodeIds) throws InstitutionalHierarchyException,
                                                                         PersistenceException;
    
    @Deprecated
    @Transaction
    public abstract void dissociateOrganizationsFromNode( List<Id> organizationIds,
                                                          Id nodeId) throws InstitutionalHierarchyException,
                                                                            PersistenceException;
    
    @Deprecated
    @Transaction
    public abstract void dissociateOrganizationFromNodes( Id organizationId,
                                                          List<Id> nodeIds) throws InstitutionalHierarchyException,
                                                                               PersistenceException;
    
    @Deprecated
    @Transaction
    public abstract void dissociateUsersFromNode( List<Id> userIds,
                                                  Id nodeId) throws InstitutionalHierarchyException,
                                                                    PersistenceException;
    
    @Deprecated
    @Transaction
    public abstract void dissociateUserFromNodes( Id userId,
                                                  List<Id> nodeIds) throws InstitutionalHierarchyException,
                                                                       PersistenceException;
    
    /**
     * Sets which node counts as the object's primary node. loadPrimaryNodeId reads it back.
     */
    @Transaction
    public abstract void updatePrimaryNode( Id objectId,
                                    ObjectType objectType,
                                    Id nodeId) throws PersistenceException;
    
    /**
     * Course-named form of updatePrimaryNode. There is also an organization form, but none for
     * users or the other ObjectType values.
     */
    @Deprecated
    @Transaction
    public abstract void updateCoursePrimaryNode( Id courseId,
                                                  Id nodeId) throws PersistenceException;
    
    @Deprecated
    @Transaction
    public abstract void updateOrganizationPrimaryNode(Id organizationId, Id nodeId) throws PersistenceException;
    
    public abstract <T extends Identifiable> List<AssociatedNodeObject<T>> loadAssociations( Id nodeId, String[] includes,
                                                                                             AssociationType aType,
                                                                                             Class<T> bbObjectClass) throws InstitutionalHierarchyException,
                                                                                                                       PersistenceException;
    
    /**
     * Course-typed form of loadAssociations, so callers need not pass a Class argument.
     */
    @Deprecated
    public abstract List<AssociatedNodeObject<Course>> loadCourseAssociations( Id nodeId, String[] includes,
                                                                               AssociationType aType) throws InstitutionalHierarchyException,
                                                                                                                                                                                        PersistenceException;
    
    @Deprecated
    public abstract List<AssociatedNodeObject<Organization>> loadOrganizationAssociations( Id nodeId, String[] includes,
                                                                                     AssociationType aType) throws InstitutionalHierarchyException,
                                                                                                                   PersistenceException;
    
    @Deprecated
    public abstract List<AssociatedNodeObject<User>> loadUserAssociations( Id nodeId, String[] includes,
                                                                           AssociationType aType) throws InstitutionalHierarchyException,
                                                                                                         PersistenceException;
    
    /**
     * Goes the opposite way from loadAssociations: starts from an object and returns the nodes it
     * is associated with.
     */
    public abstract List<Node> loadAssociatedNodes( Id objectId, ObjectType objectType) throws PersistenceException;
    
    /**
     * Course-named form of loadAssociatedNodes with no ObjectType argument.
     */
    @Deprecated
    public abstract List<Node> loadCourseAssociatedNodes( Id courseId) throws PersistenceException;

    @Deprecated
    public abstract List<Node> loadOrganizationAssociatedNodes( Id organizationId) throws PersistenceException;
    
    @Deprecated
    public abstract List<Node> loadUserAssociatedNodes( Id userId) throws PersistenceException;

    /**
     * Returns only the primary node's Id, not a loaded Node.
     */
    public abstract Id loadPrimaryNodeId( Id objectId, ObjectType objectType) throws PersistenceException;
    
    /**
     * Course-named form of loadPrimaryNodeId.
     */
    @Deprecated
    public abstract Id loadCoursePrimaryNodeId( Id courseId) throws PersistenceException;
    
    @Deprecated
    public abstract Id loadOrganizationPrimaryNodeId( Id organizationId) throws PersistenceException;
}
