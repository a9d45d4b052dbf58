package blackboard.platform.institutionalhierarchy.service;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.NodeAdministrator;
import blackboard.platform.security.DomainCollection;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.SystemRole;

import java.util.HashMap;
import java.util.List;

public interface NodeAdminManager
{
    /**
     * Makes each user in userIds an administrator of nodeId. The third list is passed through as
     * it stands.
     */
    public abstract void addNodeAdmins( Id nodeId,
                                        List<Id> userIds,
                                        List<Id> throwAwayExceptionsList) throws InstitutionalHierarchyException,
                                                                                 PersistenceException;

    /**
     * Single-item form of the List overload below. It takes one Identifiable and scopes
     * awardedEntitlements to nodeId.
     */
    public abstract void addUserNodeAdminEntitlementsRestrictObjAssociation( Identifiable moduleItem,
                                                                             Id nodeId,
                                                                             EntitlementList awardedEntitlements) throws PersistenceException;

    /**
     * Add a collection of entitlements to a group of objects which are part of the specified association.<br/>
     * Node security entitlements have higher priority than Course/Org enrollments;
     * this is intended to be used only when entities are newly associated to a node.
     * @param moduleItems group of objects we have already granted access for.
     * @param nodeId Id of the node
     * @param awardedEntitlements entitlements we are granting to the list of objects.
     * @throws PersistenceException
     */
    public abstract <T> void addUserNodeAdminEntitlements( List<T> moduleItems,
                                                           Id nodeId,
                                                           EntitlementList awardedEntitlements) throws PersistenceException;

    /**
     * Add a collection of entitlements to a single object which is part of the specified association.<br/>
     * Node security entitlements have higher priority than Course/Org enrollments;
     * this is intended to be used only when entities are newly associated to a node.
     * @param userId Blackboard user Id
     * @param awardedEntitlements entitlements we are granting to the object.
     * @throws PersistenceException
     */
    public abstract void addUserNodeAdminEntitlements( Id userId,
                                                       EntitlementList awardedEntitlements,
                                                       DomainCollection.Type domainCollectionType,
                                                       Id repositoryId,
                                                       Id sessionID) throws PersistenceException;

    /**
     * Overload keyed by a user and a node, rather than by domain collection type, repository and
     * session.
     */
    public abstract void addUserNodeAdminEntitlements( Id userId,
                                                       Id nodeId,
                                                       EntitlementList awardedEntitlements) throws PersistenceException;

    /**
     * @return the administrator if found, otherwise null.
     */
    public abstract NodeAdministrator loadNodeAdminByUserId( Id userId, Id nodeId) throws PersistenceException,
                                                                                          InstitutionalHierarchyException;

    public abstract List<NodeAdministrator> loadNodeAdmins( Id nodeId) throws PersistenceException;

    /**
     * Get a list of nodes which a user administers.
     * @param userId The user to search for
     * @return List<Node> The list of nodes
     * @throws PersistenceException
     */
    public abstract List<Node> loadNodesByAdminUserId( Id userId) throws PersistenceException;

    /**
     * Load a list of Nodes by searching with specified Entitlements. This method cares about user overrides,
     * and ignores node admins.
     * @param userId        userId to search with
     * @param nodeEntitlements entitlements to search with
     * @throws PersistenceException
     */
    public abstract List<Node> loadNodesByEntitlements( Id userId,
                                                        List<Entitlement> nodeEntitlements) throws PersistenceException;

    /**
     * @param userId the user
     * @param nodeId only return nodes from this portion of the tree
     * @param nodeEntitlements entitlements to search with
     * @return the list of nodes the user has all the nodeEntitlements on, or none of the nodeEntitlements on
     */
    public abstract List<Node> loadValidDestNodesForNodeMoveByEntitlements( Id userId,
                                                                            Id nodeId,
                                                                            List<Entitlement> nodeEntitlements) throws PersistenceException;

    /**
     * The declared return type is the concrete HashMap, keyed by Id. Narrowing it to Map would
     * break callers that assign it to HashMap.
     */
    public abstract HashMap<Id, SystemRole> loadNodeAdminSharedRoles( Id nodeId) throws PersistenceException,
                                                                                        InstitutionalHierarchyException;

    /**
     * Takes no node Id, so the answer is not tied to any one node.
     */
    public abstract boolean isUserNodeAdministrator( Id userId) throws PersistenceException;

    /**
     * Counterpart of addNodeAdmins. It takes the same node and user list shape, but has no third
     * list.
     */
    public abstract void removeNodeAdmins( Id nodeId,
                                           List<Id> userIds) throws InstitutionalHierarchyException,
                                                                    PersistenceException;
}
