/*
 * Static helpers for the node service layer. They turn constraint failures from node saves into
 * hierarchy error keys and load nodes by Id, with an option to refuse the root node. They also
 * refuse moves onto the node itself, its current parent or one of its descendants. Finally, they
 * decide whether the current user holds an entitlement only through node administrator roles, and
 * not through system, domain admin or effective roles. getNode calls validateNonRootNode before
 * loading, and validateMove builds on getNode. All node lookups go through one NodeDAO held in a
 * static field.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.data.Identifiable;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.InstitutionalHierarchyEntitlement;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException.ErrorKey;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAdminManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.SystemRole;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;

import java.util.List;

public class NodeManagerUtil
{
  /**
   * Constraint names are tested against the exception by their enum name. mi_node_fk2 and
   * mi_node_if2 take the default branch of the switch and rethrow the original exception
   * unchanged.
   */
  public enum NodeConstraints {
    mi_node_fk1,mi_node_fk2,
    mi_node_if2,
    mi_node_batch_uid_ak};

  /**
   * Shared by the static methods below for single-node loads, ancestry lookups and
   * administered-node lookups.
   */
  private final static NodeDAO _dao = new NodeDAO();
  
  /***********************************************************************************************
   * 
   *  Parse the persist exception that occurs as a result of the PersistenceRuntimeException
   * 
   * @param pre - PersistenceRuntimeException
   * @throws InstitutionalHierarchyException
   * @throws PersistenceRuntimeException
   */
  public static void parseNodePersistException(PersistenceRuntimeException pre)
	  throws InstitutionalHierarchyException, PersistenceRuntimeException
  {
	  // Constraints are tested in declaration order and the first match decides. If none matches,
	  // the original exception is rethrown at the end, so this method never returns normally.
	  for(NodeConstraints nc : NodeConstraints.values())
	  {
		  if (ExceptionUtil.isSqlConstraintViolation(pre, nc.name()))
		  {
			  switch(nc)
			  {
			  // Only a duplicate batch UID and a missing parent map to dedicated error keys; the
			  // original exception stays attached as the cause.
			  case mi_node_batch_uid_ak:
				  throw new InstitutionalHierarchyException(pre, ErrorKey.BatchUidIsNotUniqueForSave);
			  case mi_node_fk1:
			      throw new InstitutionalHierarchyException(pre, ErrorKey.ValidParentIdIsRequiredForSave);
			  default:
				  throw pre;
			  }
		  }
	  }
	  
	  throw pre;
  }
  
  /**********************************************************************************************
   * 
   * Get the node with the matching Id
   * 
   * @param nodeId
   * @param isRootValid 
   * @return
   * @throws InstitutionalHierarchyException
   */
  static NodeInternal getNode(Id nodeId, boolean isRootValid)
    throws InstitutionalHierarchyException
  {
    // Ids that fail isValidPkId get an unchecked exception before any lookup. A well-formed Id
    // with no row instead becomes NodeDoesNotExist below.
    if(!Id.isValidPkId(nodeId))
    {
      throw new IllegalArgumentException("Valid node Id must be specified.");
    }

    try
    {
	  // The root check runs before the load. So asking for the root with isRootValid false throws
	  // InvalidUseOfRootNode even though the node exists.
	  if (!isRootValid) {
	    validateNonRootNode(nodeId);
	  }
	  return _dao.loadById(nodeId);
    }
    catch(KeyNotFoundException e)
    {
      throw new InstitutionalHierarchyException(ErrorKey.NodeDoesNotExist);
    }
  }
  
  /**********************************************************************************************
   * 
   * Validate the provided node does not equal the root node
   * 
   * @param nodeId to validate
   * @throws InstitutionalHierarchyException
   */
  static void validateNonRootNode(Id nodeId)
    throws InstitutionalHierarchyException
  {
	try
	{
      // Root status comes from the hierarchy manager, not from the DAO. A persistence failure
      // there is reported under the Generic key.
      if(NodeManagerFactory.getHierarchyManager().isRootNode(nodeId)) 
      {
        throw new InstitutionalHierarchyException("The operation is not allowed on the root node.", ErrorKey.InvalidUseOfRootNode);
      }
	}
	catch(PersistenceException e)
	{
      throw new InstitutionalHierarchyException("Database error retrieving root node", ErrorKey.Generic);
	}
  }
  
  /**
   * Returns true only when the context user gets the entitlement from node admin roles and from
   * none of the other role sources checked below. Node role entitlements are gathered for
   * collObject when one is given, else for every node the user administers. Then the default
   * domain system roles are checked. After that come all domain admin roles when there is no
   * object, or the user's effective roles on collObject. Example: a user entitled by a node role
   * and also by a system role gets false.
   */
  public static boolean hasEntitlementInNodeRolesOnly(Entitlement entitlement, Identifiable collObject) throws PersistenceException
  {
	  // Initializing node admin manager.
	  
	  User user = ContextManagerFactory.getInstance().getContext().getUser();
	  EntitlementList nodeRolesEntitlementsList =  new EntitlementList();   
	  NodeAdminManager adminMgr = NodeManagerExFactory.getNodeAdminManager();
	  
	  if (collObject != null) {
		  adminMgr.addUserNodeAdminEntitlementsRestrictObjAssociation(collObject, user.getId(), nodeRolesEntitlementsList);
	  } else {
		  adminMgr.addUserNodeAdminEntitlements(_dao.loadAdministeredNodes(user.getId()), user.getId(), nodeRolesEntitlementsList);
	  }
	  
  
	  // Check if user has entitlement in node roles.
	  boolean userEntitledThroughNodeRoleOnly = nodeRolesEntitlementsList.has(entitlement);
	
	  // Each later check can only move the flag from true to false, so the first other role source
	  // that grants the entitlement ends the chain.
	  if(userEntitledThroughNodeRoleOnly) {
	
		  DomainManager domainManager = DomainManagerFactory.getInstance();
		  List<SystemRole> roles = domainManager.getDefaultDomainRolesForUser(user.getUserName());
		  userEntitledThroughNodeRoleOnly = checkEntitlementInRoles(roles, entitlement);
		  
		  if(userEntitledThroughNodeRoleOnly) {
			  
			  if(collObject == null) {
				  
				  // Check if any domain admin role has entitlement.
				  
	    		  List<DomainAdmin> domainAdmins = domainManager.getUserDomainAdmins(user.getId());
	    		  
    		 	  // The first domain admin role that grants the entitlement shows it does not come
    		 	  // from node roles alone, so the loop stops there.
    		 	  for(DomainAdmin admin : domainAdmins) {
    		 		 
	    				if(admin.getSystemRole().getEntitlements().has(entitlement)){
    						userEntitledThroughNodeRoleOnly = false;
    						break;
	    				}
    				}
	    		} else {
		  
	    			// Check if effective role has entitlement.
					roles = domainManager.getEffectiveRoles(user.getId(), collObject);
					// With an object, the user's effective roles on that object take the place of
					// the domain admin check.
					userEntitledThroughNodeRoleOnly = checkEntitlementInRoles(roles, entitlement);
	    		}
		  }
	  }
	  return userEntitledThroughNodeRoleOnly;
  }
  
  /**
   * checkEntitlement
   * 
   * @param roles
   * @param entitlement
   * @return userEntitled
   */
  private static boolean checkEntitlementInRoles(List<SystemRole> roles, Entitlement entitlement)
  {
	  // Starts true and turns false at the first role granting the entitlement, so an empty role
	  // list yields true.
	  boolean userEntitledThroughNodeRoleOnly = true;
	  
	  for(SystemRole role : roles) {
		  if (role.getEntitlements().has(entitlement)) {
			  userEntitledThroughNodeRoleOnly = false;
			  break;
		  }
	  }
	  return userEntitledThroughNodeRoleOnly; 
  }

  /**********************************************************************************************
   * 
   * Validates that a source node can be moved to a destination node Id
   * 
   * @param sourceNodeId - Node Id
   * @param destinationNodeId- Node Id
   * @throws InstitutionalHierarchyException
   */
  public static void validateMove(Id sourceNodeId, Id destinationNodeId)
    throws InstitutionalHierarchyException
  {
    try
    {
      // Only the destination Id is checked here. The source Id goes through getNode, which also
      // refuses the root as a source.
      if (!Id.isValid(destinationNodeId))
      {
        throw new IllegalArgumentException("Invalid Id provided for destinationNode for node move operation");
      }
      NodeInternal sourceNode = getNode(sourceNodeId, false);

      // Three destinations are refused: the source itself, its current parent, and any node whose
      // ancestry contains the source, since that would put a node under its own descendant.
      // Example: with A the parent of B and B the parent of C, moving A under C finds A in C's
      // ancestry and throws.
      if(sourceNodeId.equals(destinationNodeId) || destinationNodeId.equals(sourceNode.getParentId()) ||
          _dao.loadNodeAncestry(destinationNodeId).stream().anyMatch(n -> sourceNodeId.equals(n.getId())))
      {
        throw new InstitutionalHierarchyException(BundleUtil.getMessage("institutional_hierarchy","manage.page.move.node.error"), ErrorKey.InvalidDestinationNodeForMove);
      }
    }
    catch(PersistenceException e)
    {
      throw new InstitutionalHierarchyException("Database error has occurred while validating node move operation", e, ErrorKey.Generic);
    }
  }
  
  /**
   * Check if the removal of the current assigned Primary node and assign new
   * Primary if any is possible.
   * 
   * @param primaryNodeId current assigned primary node for the object
   * @param associatedNodes list of nodes (multi-institution)
   * @param addObjectEntitlement
   * @return
   */

  public static boolean canChangePrimaryNode(Id primaryNodeId, List<Node> associatedNodes, InstitutionalHierarchyEntitlement addObjectEntitlement)
  {
    // The user must be entitled at the current primary node when one is set, then at some other
    // associated node that could take its place. Example: with primary P entitled and associated
    // nodes P and Q, the result is true if Q is entitled and false if only P is. With a null
    // primary, any entitled associated node gives true.
    if (primaryNodeId != null && !addObjectEntitlement.isEntitled(primaryNodeId))
    {
     return false;
    }
    for (Node multiInstNodeBean : associatedNodes)
    {
     if (!multiInstNodeBean.getNodeId().equals(primaryNodeId))
     {
      if (addObjectEntitlement.isEntitled(multiInstNodeBean.getNodeId()))
      {
       return true;
      }
     }
    }
    return false;
  }

}
