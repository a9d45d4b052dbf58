/*
 * Manages institutional hierarchy nodes: it saves, loads, searches, moves and deletes them, and
 * manages their administrators through security domains. When a new non-root node is saved, a
 * domain is created for it, and admin assignments are stored as domain admins on that domain.
 * NodeDAO does the node persistence, and its NodeInternal results are turned into Node beans
 * before they are returned. Two per-instance caches are kept: the root node, found by the batch
 * uid "Top", and the flag for whether a hierarchy is defined, which saveNode and deleteNodes reset
 * to null. Saving a new node also asks every registered NodeAffiliateModule extension to create
 * affiliates for it.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.base.GenericPropertyComparator;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.LicenseComponent;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.institutionalhierarchy.NodeAdministrator;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAdminManager;
import blackboard.platform.institutionalhierarchy.service.NodeAffiliateManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeDomain;
import blackboard.platform.institutionalhierarchy.service.NodeManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainAdminView;
import blackboard.platform.security.DomainCollection;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds mutable caches in instance fields, so each instance sees only the cache resets made
 * through its own saveNode and deleteNodes calls.
 */
public class NodeManagerImpl implements NodeManager, NodeManagerEx, NodeAdminManager
{
  // Dependencies

  private final DomainManager _domainMgr = DomainManagerFactory.getInstance();

  private final NodeDAO     _nodeDao  = new NodeDAO();
  /**
   * Batch uid that identifies the root node; loadRootNode looks the root up by it, and saveNode
   * writes it back whenever the root is saved.
   */
  protected static final String ROOT_NODE_UID = "Top";

  /**
   * Lazily loaded root node bean, replaced by the caller's bean whenever the root node is saved.
   */
  private Node _rootNode = null;

  /**
   * Tri-state cache: null means recompute on the next isInstitutionalHierarchyAvailable call,
   * otherwise it holds whether the root had children.
   */
  private Boolean _hierarchyDefined = null; // undetermined

  // NodeManager implementation

  @SuppressWarnings("rawtypes")
  @Override
  public void saveNode(Node nodeBean) throws InstitutionalHierarchyException, PersistenceException
  {
    // Works on an internal copy; the caller's bean only gets the id and data source id back after
    // the persist succeeds.
    NodeInternal node = NodeInternal.parseNode(nodeBean);

    // A node counts as new when its id is not yet a valid primary key.
    boolean isExistingNode = Id.isValidPkId(node.getId());
    // isRootNode returns false for an invalid id, so a new node is never treated as the root; the
    // call also loads the root and fails if it is missing.
    boolean isRootNode = isRootNode(node.getId());

    // The root node skips the name, parent and batch uid rules because it has no parent and its
    // batch uid is fixed.
    if(!isRootNode)
    {
      if (StringUtil.isEmpty(node.getName()))
        throw new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.NodeNameIsRequiredForSave);

      
      if(!Id.isValidPkId(node.getParentId()))
        throw new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.ValidParentIdIsRequiredForSave);
      
   
      // Fills in a generated UUID when no batch uid was given, so every saved non-root node
      // carries one.
      if (StringUtil.isEmpty(node.getBatchUid()))
        node.setBatchUid(UuidFactory.createFormattedUuid());

      // The domain is created before the node is persisted so that the node row can carry the new
      // domain id.
      if (!isExistingNode)
      {
        // a new node gets its own new domain
        Id newDomainId = createNewNodeDomain(node.getName());

        node.setDomainId(newDomainId);
      }
    } // else is root node

    if (isExistingNode)
    {
      try
      {
        // An unknown id on an update becomes a NodeDoesNotExist error instead of an insert.
        NodeInternal loadedNode = _nodeDao.loadById(node.getId());
        // The stored domain id overrides whatever the caller put on the bean.
        node.setDomainId(loadedNode.getDomainId()); // should not change domain id
        if (isRootNode)
        {
          // Together with the next line, this resets the root's parent and batch uid, so a root
          // save cannot reparent the root or break the "Top" lookup.
          node.setParentId(null); // don't allow changing of parent id if root node
          node.setBatchUid(ROOT_NODE_UID); // don't allow change batch uid if root node
        }
      }
      catch (KeyNotFoundException e)
      {
        throw new InstitutionalHierarchyException(e, InstitutionalHierarchyException.ErrorKey.NodeDoesNotExist);
      }
    }

    try
    {
      // Persist the new / updated node
      _nodeDao.persist(node);

      // set the bean's id with the value from the db
      nodeBean.setNodeId(node.getId());
      // Copies the data source id back from the persisted internal node, just as the id is copied
      // onto the bean.
      nodeBean.setDataSourceId(node.getDataSourceId());
      // The cache takes the caller's bean itself; loadRootNode later hands out new Node objects
      // built from it.
      if (isRootNode) _rootNode = nodeBean; // update root node
      // Ensure attached modules create new affiliates
      if (!isExistingNode)
      {
        // Affiliates are created only for new nodes, after the persist, so the node already has
        // its id.
        for(NodeAffiliateModule<? extends NodeAffiliate> module : getAllModules())
          createAffiliates(module, node);
      }
      // A save can change whether the root has children, so the cached answer is dropped.
      _hierarchyDefined = null; // cause recalculation the next time we get called
    }
    catch(PersistenceRuntimeException pre)
    {
      // Lets NodeManagerUtil translate the runtime persistence failure into this API's exceptions.
      NodeManagerUtil.parseNodePersistException(pre);
    }
  }


  @Override
  public boolean isRootNode(Id nodeId) throws PersistenceException
  {
    // Compares against the cached root id, loading the root on first use; an invalid id simply
    // gives false.
    if (Id.isValid(nodeId))
      return loadRootNode().getNodeId().equals(nodeId);
    else
      return false;
  }

  @Override
  public Node loadRootNode()
  {
    // The store is queried only on the first call or after the cache was never filled; later calls
    // reuse _rootNode.
    if (null == _rootNode)
      try
      {
        _rootNode = NodeInternal.parseNodeBean(_nodeDao.loadByBatchUid(ROOT_NODE_UID));
      }
      catch (KeyNotFoundException e)
      {
        // A missing root node renders all hierarchy services ineffective,
        // so it is reported as a data integrity error.
        throw new PersistenceRuntimeException(e);
      }

    // Returns a new Node built from the cache, not the cached instance.
    return new Node(_rootNode);
  }


  /**
   * Checks every id before deleting any, so a list that contains the root id deletes nothing.
   */
  @Override
  public void deleteNodes(List<Id> nodeIds) throws InstitutionalHierarchyException
  {
    // check to make sure none of the nodes is the root node
    for (Id nodeId : nodeIds)
      NodeManagerUtil.validateNonRootNode(nodeId);

    // Delete the nodes
    for (Id nodeId : nodeIds)
      _nodeDao.deleteById(nodeId);

    // Deleting nodes can leave the root without children, so the cached flag is recalculated
    // later.
    _hierarchyDefined = null; // cause recalculation the next time we get called
  }

  /**
   * The move is validated and performed first; a failure while clearing lock overrides is raised
   * after the move has already happened.
   */
  @Override
  public void moveNode(Id sourceNodeId, Id destinationNodeId) throws InstitutionalHierarchyException
  {
    // Validate the requested move.
    NodeManagerUtil.validateMove(sourceNodeId, destinationNodeId);

    // Move the source node under the destination node.
    _nodeDao.moveNode(sourceNodeId, destinationNodeId);

    // Clear lock overrides on the moved node and its children.
    try
    {
      // Clears lock overrides for the moved node and everything below it.
      ToolSettingsManagerFactory.getInstance().clearNodeLockOverridesInNodeHierarchy(sourceNodeId);
    }
    catch(ToolSettingsException | PersistenceException ex)
    {
      throw new InstitutionalHierarchyException("Error clearing node lock overrides in node branch being moved.", ex);
    }
  }


  @Override
  public void rebuildIndirectAssociations() throws InstitutionalHierarchyException
  {
    // Delegates entirely to the DAO.
    _nodeDao.rebuildIndirectAssociations();
  }


  @Override
  public void addNodeAdmins(Id nodeId, List<Id> userIds, List<Id> systemRoleIds) throws InstitutionalHierarchyException, PersistenceException
  {
    // Loads the node first so that its domain id can be used; the user and role lists are then
    // converted to the names the domain manager expects.
    NodeInternal node = NodeManagerUtil.getNode(nodeId, false);

    // Both lists must be non-empty, and each id is loaded, so a bad list fails before anything is
    // saved.
    String[] usernames = getUsernames(userIds);
    String[] adminRoleIdents = getSystemRoleIdentifiers(systemRoleIds);

    // Admins are keyed by the domain's external id string, together with usernames and role
    // identifiers.
    _domainMgr.saveDomainAdminView(node.getDomainId().toExternalString(), usernames, adminRoleIdents);
  }

  @Override
  public void removeNodeAdmins(Id nodeId, List<Id> userIds) throws InstitutionalHierarchyException, PersistenceException
  {
    NodeInternal node = NodeManagerUtil.getNode(nodeId, false);
    try
    {
      // Removal takes user ids as external strings, unlike addNodeAdmins, which sends usernames.
      _domainMgr.removeDomainAdmins(node.getDomainId().toExternalString(), getUserIdsAsExternalString(userIds));
    }
    catch (ValidationException e)
    {
      // wrap it as a persistence error
      throw new PersistenceException(e);
    }
  }

  @Override
  public List<NodeAdministrator> loadNodeAdmins(Id nodeId) throws PersistenceException
  {
    if (!Id.isValidPkId(nodeId)) throw new IllegalArgumentException("Valid node id must be specified");

    // Throws KeyNotFoundException from the DAO if the node does not exist.
    NodeInternal node = _nodeDao.loadById(nodeId);
    List<NodeAdministrator> nodeAdmins = new ArrayList<NodeAdministrator>();
    // Builds one NodeAdministrator per domain admin view, carrying that admin's user and system
    // roles.
    for (DomainAdminView dAdmin : _domainMgr.getDomainAdminViewList(node.getDomainId().toExternalString()))
      nodeAdmins.add(new NodeAdministrator(dAdmin.getAdminUser(), dAdmin.getSystemRoles()));

    return nodeAdmins;
  }


  @Override
  public boolean isUserNodeAdministrator(Id userId) throws PersistenceException
  {
    if (!Id.isValidPkId(userId)) throw new IllegalArgumentException("Valid user id must be specified");

    // True as soon as the user administers at least one domain, as counted by the domain manager.
    return _domainMgr.getAdministeredDomainCount(userId) > 0;
  }


  // NodeManagerEx implementation
  @Override
  public Node loadNodeById(Id nodeId) throws KeyNotFoundException, PersistenceException
  {
    if (!Id.isValidPkId(nodeId)) throw new IllegalArgumentException("Valid node id must be specified");

    // Converts the DAO's internal node into the public bean.
    return NodeInternal.parseNodeBean(_nodeDao.loadById(nodeId));
  }

  @Override
  public Node loadNodeByBatchUid(String batchUID) throws KeyNotFoundException, PersistenceException
  {
      if (StringUtil.isEmpty(batchUID)) throw new IllegalArgumentException("Non empty value must be provided for batchUID");

      return NodeInternal.parseNodeBean(_nodeDao.loadByBatchUid(batchUID));
  }

  @Override
  public List<Node> loadNodeAncestry(Id nodeId, boolean closestRelationFirst) throws PersistenceException
  {
    if (!Id.isValidPkId(nodeId)) throw new IllegalArgumentException("Valid node id must be specified");

    // by default, DAO returns ancestry with closest relation first
    List<NodeInternal> ancestors = _nodeDao.loadNodeAncestry(nodeId);
    List<Node> ancestorBeans = parseNodeBeansList(ancestors);

    // Reversing the DAO order, which puts the closest relation first, gives a list that starts at
    // the farthest ancestor.
    if (!closestRelationFirst) Collections.reverse(ancestorBeans);

    return ancestorBeans;
  }

  @Override
  public boolean hasChildren(Id nodeId) throws PersistenceException
  {
    if (!Id.isValidPkId(nodeId)) throw new IllegalArgumentException("Valid node id must be specified");

    return _nodeDao.hasChildren(nodeId);
  }

  @Override
  public List<Node> loadImmediateChildren(Id nodeId)
  {
    if (!Id.isValidPkId(nodeId)) throw new IllegalArgumentException("Valid node id must be specified");

    List<NodeInternal> children = _nodeDao.loadImmediateChildren(nodeId);
    List<Node> childrenBeans = parseNodeBeansList(children);
    // Sorted by the "name" property so that children come back in a stable, alphabetical order.
    Collections.sort(childrenBeans, new GenericPropertyComparator("name", Node.class));

    return childrenBeans;
  }

  private List<Node> parseNodeBeansList(List<NodeInternal> nodes)
  {
    // Keeps the input order; the callers decide on any sorting.
    List<Node> nodeBeans = new ArrayList<Node>(nodes.size());
    for (NodeInternal node : nodes)
      nodeBeans.add(NodeInternal.parseNodeBean(node));

    return nodeBeans;
  }


  // Private methods

  private Id createNewNodeDomain(String domainName) throws PersistenceException
  {
    // The new domain is named after the node and gets its own generated batch uid; saveDomain
    // assigns the id that is returned.
    NodeDomain d = new NodeDomain();
    d.setName(domainName);
    d.setBatchUid(UuidFactory.createFormattedUuid());

    _domainMgr.saveDomain(d);
    return d.getId();
  }


  private String[] getSystemRoleIdentifiers(List<Id> systemRoleIds) throws InstitutionalHierarchyException, PersistenceException
  {
    // Rejects a null or empty list up front, since adding admins without roles is not allowed.
    if (CollectionUtils.isEmpty(systemRoleIds))
      throw new InstitutionalHierarchyException("SystemRoleIds provided cannot be NULL or empty");

    List<String> systemRoleIdents = new ArrayList<String>();
    SystemRoleDbLoader systemRoleLoader = SystemRoleDbLoader.Default.getInstance();

    for (Id systemRoleId : systemRoleIds)
    {
      // Loads each role to get its identifier; duplicate ids produce duplicate identifiers.
      SystemRole systemRole = systemRoleLoader.loadById(systemRoleId);
      systemRoleIdents.add(systemRole.getIdentifier());
    }

    return systemRoleIdents.toArray(new String[systemRoleIdents.size()]);
  }


  private String[] getUsernames(List<Id> userIds) throws InstitutionalHierarchyException, PersistenceException
  {
    if (CollectionUtils.isEmpty(userIds))
      throw new InstitutionalHierarchyException("UserIds provided cannot be NULL or empty");

    List<String> usernames = new ArrayList<String>();
    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    // The filtered map limits loading to the id and username columns.
    FilteredDbObjectMap filteredUserMap = new FilteredDbObjectMap(UserDbMap.MAP, new String[] { "id", "UserName" });

    for (Id userId : userIds)
    {
      User user = userLoader.loadById(userId, null, false, filteredUserMap);
      // Reads the username through the same mapping that loaded it.
      usernames.add((String) UserDbMap.MAP.getTargetValue(user, "UserName"));
    }

    return usernames.toArray(new String[usernames.size()]);
  }
  
  private String[] getUserIdsAsExternalString(List<Id> userIds) throws InstitutionalHierarchyException
  {
    if (CollectionUtils.isEmpty(userIds))
      throw new InstitutionalHierarchyException("UserIds provided cannot be NULL or empty");

    List<String> users = new ArrayList<>();

    for (Id userId : userIds)
    {
      // No lookup is done here; each id is turned into its external string directly.
      users.add(userId.getExternalString());
    }

    return users.toArray(new String[users.size()]);
  }

  @Override
  public void addUserNodeAdminEntitlementsRestrictObjAssociation(Identifiable obj, Id userId, EntitlementList entitlements) throws PersistenceException
  {
    if (!Id.isValidPkId(userId) || !Id.isValidPkId(obj.getId()))
    {
      throw new IllegalArgumentException("Valid user id and persisted object must be provided");
    }

    // The collection type is derived from the object's kind, and the node id is passed as null, so
    // the query runs without a node filter.
    DomainCollection.Type type = DomainCollection.Type.valueOf(obj);

    addUserNodeAdminEntitlements(userId, entitlements, type, obj.getId(), null);
  }


  @Override
  public <T> void addUserNodeAdminEntitlements(List<T> nodes, Id userId, EntitlementList entitlements) throws PersistenceException
  {
    for (T node : nodes)
    {
      // An element that is neither NodeInternal nor Node keeps UNSET_ID and reaches the per-node
      // overload, whose id check then applies.
      Id nodeId = Id.UNSET_ID;

      if (node instanceof NodeInternal)
      {
        nodeId = ((NodeInternal)node).getId();
      }
      else if (node instanceof Node)
      {
        nodeId = ((Node)node).getNodeId();
      }
      // The root node is skipped; every other node adds its admin entitlements to the same list.
      if (!isRootNode(nodeId))
      {
        addUserNodeAdminEntitlements(nodeId, userId, entitlements);
      }
    }
  }

  @Override
  public void addUserNodeAdminEntitlements(Id userId, EntitlementList entitlements, DomainCollection.Type type, Id objectId, Id nodeId) throws PersistenceException
  {
    // Loads a named, database-specific select and drives its optional parts through variables.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("institutional_hierarchy/institutional_hierarchy_db_specific/load.entitlements");
    query.setValue("userId", userId);
    query.setValue("nodeId", nodeId);
    query.setVariable("allColumns", false);
    query.setVariable("loadAncestorDetailsInOrder", false);
    // Tells the query whether to apply the node filter, since nodeId may be null.
    query.setVariable("hasNodeId", nodeId != null);
    query.setValue("objectId", objectId);
    if (null != type)
    {
      query.setVariable("type", type.toString());
    }
    else
    {
      query.setVariable("type", null);
    }


    // Each row is added straight to the caller's list, so the results come back through the
    // entitlements argument rather than as a return value.
    query.setRowHandler(new RowHandler()
    {
      @Override
      public Entitlement processRow(SelectQuery query, ResultSet rs) throws SQLException, PersistenceException
      {
        Entitlement entitlement = new Entitlement();

        entitlement.setId(Id.generateId(Entitlement.DATA_TYPE, rs.getLong("pk1")));
        entitlement.setEntitlementUid(rs.getString("entitlement_uid"));
        entitlement.setLabel(rs.getString("label"));
        entitlement.setPlugInId(Id.generateId(PlugIn.DATA_TYPE, rs.getLong("plugins_pk1")));

        // The type is set only when the column is non-null, because valueOf would reject null.
        if (null != rs.getString("entitlement_type"))
        {
          entitlement.setType(Entitlement.Type.valueOf(rs.getString("entitlement_type")));
        }

        entitlements.add(entitlement);

        return entitlement;
      }
    });
    query.run();
  }

  @Override
  public void addUserNodeAdminEntitlements(Id nodeId, Id userId, EntitlementList entitlements) throws PersistenceException
  {
    if (!Id.isValidPkId(nodeId) || !Id.isValidPkId(userId))
    {
      throw new IllegalArgumentException("Valid node id and user id must be specified");
    }

    // Throws if the node does not exist, before any admins are scanned.
    List<NodeAdministrator> nodeAdmins = loadNodeAdmins(nodeId);

    for (NodeAdministrator admin : nodeAdmins)
    {
      // Only the admin entries for the given user are used, and the entitlements of every role
      // they hold are added.
      if (admin.getNodeAdmin().getId().equals(userId))
      {
        for (SystemRole sysRole : admin.getAdminSystemRoles())
        {
          entitlements.addAll(sysRole.getEntitlements());
        }
      }
    }
  }

  @Override
  public NodeAdministrator loadNodeAdminByUserId(Id nodeId, Id userId) throws PersistenceException, InstitutionalHierarchyException
  {
    if (!Id.isValidPkId(userId)) throw new IllegalArgumentException("Valid user id must be specified");

    // Resolves the node and fails through NodeManagerUtil if it cannot be found.
    NodeInternal node = NodeManagerUtil.getNode(nodeId, true);

    // get user
    FilteredDbObjectMap filteredUserMap = new FilteredDbObjectMap(UserDbMap.MAP, new String[] { "id", "UserName" });
    UserDbLoader userLoader = UserDbLoader.Default.getInstance();

    // Loads only the id and username, which is all the domain lookup below needs.
    User user = userLoader.loadById(userId, null, false, filteredUserMap);

    // get admin
    DomainManager domainMgr = DomainManagerFactory.getInstance();

    // The admin is looked up by username and by the domain's external id.
    DomainAdminView admin = domainMgr.getDomainAdminView(user.getUserName(), node.getDomainId().toExternalString());

    if (admin == null)
    {
      // A null result means the user is not an administrator of this node.
      return null;
    }

    return new NodeAdministrator(admin.getAdminUser(), admin.getSystemRoles());
  }

  /**
   * Returns the system roles the current user holds as node administrator on the given node and
   * its ancestors, keyed by system role id.
   * 
   * @param nodeId The node whose ancestry is checked.
   * @return The shared system roles by id.
   * @throws PersistenceException Thrown on low level errors.
   */
  @Override
  public HashMap<Id, SystemRole> loadNodeAdminSharedRoles(Id nodeId) throws PersistenceException, InstitutionalHierarchyException
  {
    if (!Id.isValidPkId(nodeId)) throw new IllegalArgumentException("Valid node id must be specified");

    HashMap<Id, SystemRole> allSharedSystemRoles = new HashMap<Id, SystemRole>();

    List<NodeInternal> ancestors = _nodeDao.loadNodeAncestry(nodeId);

    // The user comes from the current request context, not from a parameter.
    Id currentUserId = ContextManagerFactory.getInstance().getContext().getUserId();
    NodeAdministrator nodeAdmin;

    for (NodeInternal ancestorNode : ancestors)
    {
      // Makes one admin lookup per ancestor, each loading the node and the user again.
      nodeAdmin = loadNodeAdminByUserId(ancestorNode.getId(), currentUserId);

      if (nodeAdmin != null)
      {
        List<SystemRole> adminSystemRoles = nodeAdmin.getAdminSystemRoles();

        for (SystemRole adminRole : adminSystemRoles)
        {
          // Keeps the first role object seen for each id, so a role held on several ancestors
          // appears once.
          if (!allSharedSystemRoles.containsKey(adminRole.getId()))
          {
            allSharedSystemRoles.put(adminRole.getId(), adminRole);
          }
        }
      }
    }

    return allSharedSystemRoles;
  }
  
  @Override
  public List<Node> loadNodesByAdminUserId(Id userId) throws PersistenceException
  {
    if (!Id.isValidPkId(userId)) throw new IllegalArgumentException("Valid user id must be specified");

    List<Node> nodeBeans = new ArrayList<Node>();
    List<DomainAdmin> admins = _domainMgr.getUserDomainAdmins(userId, true);

    for (DomainAdmin admin : admins)
    {
      // Each administered domain is mapped back to its node, which is then reloaded by id as a
      // public bean.
      NodeInternal node = _nodeDao.loadByDomainId(admin.getDomainId());
      nodeBeans.add(loadNodeById(node.getId()));
    }

    return nodeBeans;
  }

  @Override
  public List<Node> loadNodesByEntitlements(Id userId, List<Entitlement> entitlements) throws PersistenceException
  {
    if (!Id.isValidPkId(userId)) throw new IllegalArgumentException("Valid user id must be specified");

    // Filtering by user and entitlements is done entirely in the DAO.
    List<NodeInternal> nodeBeans = _nodeDao.loadNodesByEntitlements(userId, entitlements);
    return parseNodeBeansList(nodeBeans);
  }

  @Override
  public List<Node> loadValidDestNodesForNodeMoveByEntitlements(Id userId, Id sourceNodeId, List<Entitlement> entitlements) throws PersistenceException
  {
    if (!Id.isValidPkId(sourceNodeId) || !Id.isValidPkId(userId))
      throw new IllegalArgumentException("Valid node id and user id must be specified");

    // The DAO decides which nodes are valid move targets for the source node and user.
    List<NodeInternal> nodeBeans = _nodeDao.loadValidDestNodesForNodeMoveByEntitlements(sourceNodeId, userId, entitlements);
    return parseNodeBeansList(nodeBeans);
  }

  @Override
  public List<Node> searchNode(NodeSearch search)
  {
    // The search criteria go to the DAO unchanged, and its results are converted to beans.
    return parseNodeBeansList(_nodeDao.search(search));
  }

  @Override
  public boolean isInstitutionalHierarchyAvailable() throws PersistenceException
  {       // If not Enterprise edition, don't do anything else because Institution Hierarchy will never be available
    // Without the enterprise community license this returns false and no query is made.
    if(LicenseComponent.ENTERPRISE_COMMUNITY.isAvailable())
    {
       // The hierarchy counts as defined when the root has at least one child; the answer is
       // cached until a save or delete resets it.
       if (_hierarchyDefined == null)
         _hierarchyDefined = _nodeDao.hasChildren(loadRootNode().getNodeId());
       return _hierarchyDefined;
    }
    else
       return false;
    
  }

  @Override
  public List<Node> loadAllChildren(Id nodeId) throws PersistenceException
  {
    if (!Id.isValidPkId(nodeId)) throw new IllegalArgumentException("Valid node id must be specified");

    // Returns every descendant in DAO order, without the name sort that loadImmediateChildren
    // applies.
    List<NodeInternal> posterity = _nodeDao.loadAllChildren(nodeId);
    List<Node> childrenBeans = parseNodeBeansList(posterity);

    return childrenBeans;
  }

  // Helper methods
  /**
   * Support method for the extension point NodeAffiliateModule.
   *
   * This method will create any new affiliates for a module when a node is created.
   *
   * @param module The extension point implementation.
   * @param node The newly created node.
   * @throws PersistenceException Thrown on low level errors.
   * @throws InstitutionalHierarchyException Thrown if the extension point implementation has errors.
   */
  @SuppressWarnings("rawtypes")
  private <T extends NodeAffiliate> void createAffiliates(NodeAffiliateModule<T> module, NodeInternal node) throws PersistenceException, InstitutionalHierarchyException
  {
    // Each module gets the manager that the factory provides for it, and that manager creates the
    // affiliates.
    NodeAffiliateManagerEx<T> affiliateMgr =  NodeManagerExFactory.getAffiliateManagerEx(module);
    affiliateMgr.createAffiliates(module, node);
  }


  /**
   * Load all registered extensions implementing the NodeAffiliateModule interface.
   * @return A list of registered extensions implementing the NodeAffiliateModule interface.
   */
  @SuppressWarnings("rawtypes")
  private Collection<NodeAffiliateModule<? extends NodeAffiliate>> getAllModules()
  {
    // A raw cast, because the registry returns extensions for this point id without a generic
    // type.
    return (Collection) ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.nodeAffiliateModule");
  }
}
