package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.data.navigation.ToolSettings;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.HeavyNodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAffiliateManager;
import blackboard.platform.institutionalhierarchy.service.NodeAffiliateManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.util.StringUtil;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class NodeAffiliateManagerImpl<T extends NodeAffiliate> implements NodeAffiliateManager<T>,
		NodeAffiliateManagerEx<T>
{
  /**
   * Lock profile used to find the child contexts that are node locked.
   */
  private static final NodeAffiliateContext.LockProfile NODE_LOCKED_PROFILE = new NodeAffiliateContext.LockProfile(
      true);
  private NodeAffiliateModule<T> _module;
  private NodeAffiliateContextDAO _affiliateContextDao;
  private NodeManager _nodeMgr;
  
  /**
   * Constructor
   * @param module
   */
  public NodeAffiliateManagerImpl(
      NodeAffiliateModule<T> module)
  {
    _module = module;
    _nodeMgr = NodeManagerFactory.getHierarchyManager();
    _affiliateContextDao = new NodeAffiliateContextDAO();
  }
  
  /**
   * {@inheritDoc}
   */
  public List<ContextualizedNodeAffiliate<T>> loadContextualizedAffiliates(
      Id nodeId, AssociatedObjectType objectKind) 
  throws PersistenceException
  {
    return loadContextualizedAffiliates(nodeId, objectKind, true);
  }
  
  /**
   * @param nodeId
   * @param objectKind
   * @param cache whether a freshly loaded list is put into the cache
   * @return
   * @throws PersistenceException
   */
  public List<ContextualizedNodeAffiliate<T>> loadContextualizedAffiliates(
      Id nodeId, AssociatedObjectType objectKind, boolean cache) 
  throws PersistenceException
  {
    if (!Id.isValidPkId(nodeId))
    {
      throw new IllegalArgumentException(
          "Valid node id must be specified");
    }

    // A null or empty cache result is treated as a miss, so a node with no affiliates is queried
    // again on every call.
    List<ContextualizedNodeAffiliate<T>> list = (List) ContextualizedNodeAffiliateCache.get()
        .getContextualizedNodeAffiliates(nodeId, _module.getAffiliateTypeIdentifier(), objectKind);

    if (CollectionUtils.isEmpty(list))
    {
      list = new ArrayList<ContextualizedNodeAffiliate<T>>();

      List<NodeAffiliateContext> affiliateContexts = _affiliateContextDao
          .loadAffiliateContextListByNode(_module.getAffiliateTypeIdentifier(),
              nodeId, objectKind);
      //load affiliates
      List<T> affiliates = _module.get(affiliateContexts);

      //make a map of id->context for convenience
      HashMap<Id, NodeAffiliateContext> contextMap = new HashMap<Id, NodeAffiliateContext>();

      for (NodeAffiliateContext affiliateContext : affiliateContexts)
      {
        contextMap.put(affiliateContext.getId(), affiliateContext);
      }

      //for each affiliate
      for (T affiliate : affiliates)
      {
        //lookup the corresponding context
        Id id = affiliate.getNodeContextId();
        //return the matched pairs
        ContextualizedNodeAffiliate<T> x = new ContextualizedNodeAffiliate<T>(
            affiliate, contextMap.get(id));
        list.add(x);
      }
      
      if (cache)
      {
        List<ContextualizedNodeAffiliate<?>> x = (List)list;
        ContextualizedNodeAffiliateCache.get().cacheNodeAffiliates(nodeId, x);
      }
    }
    
    return list;
  }
  
  /**
   * {@inheritDoc}
   * @exclude
   */
  public List<ContextualizedNodeAffiliate<T>> loadHeavyContextualizedAffiliates(
      Id nodeId, AssociatedObjectType objectKind) 
  throws PersistenceException
  {
    if (!Id.isValidPkId(nodeId))
    {
      throw new IllegalArgumentException(
          "Valid node id must be specified");
    }
    
    //load affiliates
    List<HeavyNodeAffiliateContext> heavyAffiliateContexts = _affiliateContextDao
        .loadAffiliateContextListByNodeHeavy(_module.getAffiliateTypeIdentifier(),
            nodeId, objectKind);

    //make a map of id->context for convenience
    HashMap<Id, HeavyNodeAffiliateContext> contextMap = new HashMap<Id, HeavyNodeAffiliateContext>();
    
    //the list to return
    List<ContextualizedNodeAffiliate<T>> list = new ArrayList<ContextualizedNodeAffiliate<T>>();
    
    List<NodeAffiliateContext> affiliateContexts = new ArrayList<NodeAffiliateContext>();
    
    for (HeavyNodeAffiliateContext heavyAffiliateContext : heavyAffiliateContexts)
    {
      NodeAffiliateContext affiliateContext = heavyAffiliateContext.getNodeAffiliateContext();
      affiliateContexts.add(affiliateContext);
      contextMap.put(affiliateContext.getId(), heavyAffiliateContext);
    }

    List<T> affiliates = _module.get(affiliateContexts);
    
    //for each affiliate, prepare their corresponding heavyAffiliateContext
    for (T affiliate : affiliates)
    {
      // Unlike the light load, a missing heavy context is dereferenced directly, so every returned
      // affiliate must match one loaded context.
      HeavyNodeAffiliateContext heavyContext = contextMap.get(affiliate
          .getNodeContextId());
      //return the matched pairs
      ContextualizedNodeAffiliate<T> x = new ContextualizedNodeAffiliate<T>(
          affiliate, heavyContext.getNodeAffiliateContext(), heavyContext.getNode());
      list.add(x);
    }
    
    return list;
  }
  /**
   * {@inheritDoc}
   */
  public ContextualizedNodeAffiliate<T> loadContextualizedAffiliate(
      Id nodeId, String affiliateIdentifier, AssociatedObjectType objectKind)
      throws PersistenceException
  {
    return loadContextualizedAffiliate(nodeId, affiliateIdentifier, objectKind, true);
  }
  
  public ContextualizedNodeAffiliate<T> loadContextualizedAffiliateLockInsensitive(
      Id nodeId, String affiliateIdentifier, AssociatedObjectType objectKind)
      throws PersistenceException
  {
    return loadContextualizedAffiliate(nodeId, affiliateIdentifier, objectKind, false);
  }
  
  /**
   * @param nodeId
   * @param affiliateIdentifier
   * @param objectKind
   * @param lockSensitive if true, the cache is used and the context is loaded override sensitive
   * @return
   * @throws PersistenceException
   */
  private ContextualizedNodeAffiliate<T> loadContextualizedAffiliate(
      Id nodeId, String affiliateIdentifier, AssociatedObjectType objectKind, boolean lockSensitive)
      throws PersistenceException
  {
    if (Id.isValidPkId(nodeId) == false
        || StringUtil.isEmpty(affiliateIdentifier))
    {
      throw new IllegalArgumentException(
          "Valid node id and affiliateIdentifier must be provided");
    }
    String affTypeIdStr = _module.getAffiliateTypeIdentifier();
    
    // The cache only holds lock-sensitive results, so lock-insensitive loads always read from the
    // database.
    ContextualizedNodeAffiliate<T> contextualizedAffiliate = (lockSensitive) ?
        (ContextualizedNodeAffiliate<T>) ContextualizedNodeAffiliateCache
        .get().getContextualizedNodeAffiliate(nodeId, affTypeIdStr, affiliateIdentifier, objectKind) : null;
    if (contextualizedAffiliate == null)
    {
      NodeAffiliateContext affiliateContext = null;
      if (lockSensitive)
      {
        affiliateContext = _affiliateContextDao
			.loadOverrideSensitiveAffiliateContextByNode(affiliateIdentifier, affTypeIdStr, nodeId,
					objectKind);
      }
      else
      {
        affiliateContext = _affiliateContextDao
			.loadAffiliateContextByNode(affTypeIdStr, affiliateIdentifier, nodeId,
					objectKind);
      }
      
      if (affiliateContext != null)
      {
        T affiliate = _module.get(affiliateContext);
        contextualizedAffiliate = new ContextualizedNodeAffiliate<T>(affiliate,
            affiliateContext);
        if (lockSensitive)
        {
          ContextualizedNodeAffiliateCache.get().cacheNodeAffiliate(nodeId, contextualizedAffiliate);
        }
      }
    }
    return contextualizedAffiliate;
  }

  /**
   * {@inheritDoc}
   */
  public NodeAffiliateContext save(final NodeAffiliate affiliate,
      final NodeAffiliateContext.LockProfile lockProfile, Id nodeId)
      throws InstitutionalHierarchyException
  {
    return save(affiliate, lockProfile, nodeId, false);
  }
  
  /**
   * 
   * introducing boolean to indicate:
   * 1. if the save is from the node lock override use case. We use this to
   * determine whether to set the node lock override column in the actual persistence
   * action.
   * 2. if the save is from the node lock override use case, we need to update all the
   * affiliate contexts lock profile status for descendants of the given node.
   */
  public NodeAffiliateContext save(NodeAffiliate affiliate,
      final NodeAffiliateContext.LockProfile lockProfile, Id nodeId,
      boolean isLockOverride)
      throws InstitutionalHierarchyException
  {
    if (affiliate == null)
    {
      throw new IllegalArgumentException(
          "affiliate parameter is required");
    }
    if (Id.isValidPkId(nodeId) == false)
    {
      throw new IllegalArgumentException("nodeId parameter is required");
    }
    //load the context
    NodeAffiliateContext context = _affiliateContextDao
        .loadAffiliateContextByNode(_module.getAffiliateTypeIdentifier(),
            affiliate.getAffiliateIdentifier(), nodeId, affiliate
                .getApplicableNodeObjectType());
    try
    {
      if (context == null)
      {
        //if it doesn't exist, introduce it on all nodes, then load the context for the
        //given node and use that for the rest of the control flow
        affiliate = introduceAffiliate((T)affiliate, nodeId);
        context = _affiliateContextDao.loadAffiliateContextByNode(_module
            .getAffiliateTypeIdentifier(), affiliate.getAffiliateIdentifier(),
            nodeId, affiliate.getApplicableNodeObjectType());
      }
      // A lock override only detaches the context from its locking ancestor when a link exists;
      // clearing the descendants' links too keeps the branch from pointing at the ancestor it now
      // overrides.
      if(isLockOverride && context.getContextOverrideId()!=null){
    	  //if there is a lock override and this operation is trying to override it, we need to override lock
          context.setContextOverrideId(null);
          _affiliateContextDao.setChildContextOverrides(context, null);
      }
      else if(!isLockOverride){
    	  Node node = _nodeMgr.loadNodeById(nodeId);
          //a plain save is not allowed when the affiliate is locked at a parent node
          if (context.getContextOverrideId()!=null){
        	  // The context override id names the locking ancestor context, so its node is loaded
        	  // only to name that node in the error text.
        	  Id parentNodeId = this._affiliateContextDao.loadById(context.getContextOverrideId()).getNodeId();
        	  Node parentNode = _nodeMgr.loadNodeById(parentNodeId);
        	  StringBuilder msg = new StringBuilder();
              msg.append("Cannot set an affiliate at node ");
              msg.append(node.getIdentifier());
              msg.append(", because it's locked at node [");
              msg.append(parentNode.getIdentifier());
              msg.append("]");
        	  throw new InstitutionalHierarchyException(msg.toString(),
    	          InstitutionalHierarchyException.ErrorKey.NotAllowedToOverrideLockedAffiliate);
          }
          if(ToolSettings.NodeLockOverrideProfile.isNodeLockOverride(context)){
        	  //cannot be editing a context with node lock override that is overriding a parent node
        	  StringBuilder msg = new StringBuilder();
              msg.append("Cannot set an affiliate at node ");
              msg.append(node.getIdentifier());
              msg.append(", because it is node lock overridding a lock at some ancestor node");
              throw new InstitutionalHierarchyException(msg.toString(),
      	          InstitutionalHierarchyException.ErrorKey.NotAllowedToOverrideLockedAffiliate);
          }
      }
      /* When the context stops being node locked, the override linkages it set on its descendants are
       * cleared; when it becomes node locked, its descendants are linked to it.
       */
      if (context.isNodeLocked() && !lockProfile.nodeLocked) {
    	  //clear the override linkages pointing to this context
    	  _affiliateContextDao.setChildContextOverrides(context, null);
    	  // During a lock override the descendants are about to be re-linked by
    	  // setChildNodeLockOverrides, so node-locked children re-link their own descendants only
    	  // on a plain save.
    	  if (!isLockOverride) {
    		  //child contexts that are node locked re-link their own descendants to themselves
    		  for (NodeAffiliateContext c : _affiliateContextDao.loadChildAffiliateContextsByLockProfile(context, NODE_LOCKED_PROFILE)) {
    			  // Each node-locked child becomes the override target for its own subtree again,
    			  // because the cleared link above also removed those nested links.
    			  _affiliateContextDao.setChildContextOverrides(c, c.getId());
    		  }
    	  }
      }
      else if (lockProfile.nodeLocked) {
    	  //link all descendants to this locked context
    	  _affiliateContextDao.setChildContextOverrides(context, context.getId());
      }
      //set the lock profile
      context.setLockProfile(lockProfile);
      
      // The context points at itself as the node lock override, and the same id is stamped on all
      // descendants so they can be found and cleared later as one branch.
      if(isLockOverride){
    	  Id contextId = context.getId();
    	  context.setNodeLockOverrideId(contextId);
      //set node lock override for all doescendents nodes.
      _affiliateContextDao.setChildNodeLockOverrides(context, contextId);
      }
      
      //update the affiliate, save the context
      this.saveAffiliate((T)affiliate, context, false);
      
      if (isLockOverride){
    	//update all the affiliate descendents to have same lockProfile as context
    	  updateAffilateDescendants(nodeId, (T)affiliate, lockProfile);
      }
      
      return context;
    }
    catch (KeyNotFoundException knfe)
    {
      String msg = "Specified node does not exist: [" + nodeId + "]";
      throw new InstitutionalHierarchyException(msg, knfe,
          InstitutionalHierarchyException.ErrorKey.Generic);
    }
    catch (PersistenceException e)
    {
      throw new InstitutionalHierarchyException("Error saving affiliate context", e,
          InstitutionalHierarchyException.ErrorKey.Generic);
    }
  }
  
  /**
   * helper function to update affiliate's descendents contexts
   * @param nodeId
   * @param affiliate
   * @param lockProfile
   * @throws PersistenceException
   */
  private void updateAffilateDescendants(Id nodeId, T affiliate, NodeAffiliateContext.LockProfile lockProfile) 
		  throws PersistenceException{
	  
	  List<Node> descendantNodes = NodeManagerFactory.getHierarchyManager()
			  				.loadAllChildren(nodeId);
	  // loadAllChildren returns the given node itself at index 0, so it is dropped here; every
	  // remaining entry is a true descendant.
	  descendantNodes.remove(0);	//remove the current node
	  
	  if(CollectionUtils.isNotEmpty(descendantNodes)){
		  List<Id> descContextIds = Lists.newArrayList();
		  String affIdentifier = affiliate.getAffiliateIdentifier();
		  AssociatedObjectType objType = affiliate.getApplicableNodeObjectType();
		  
		  for(Node descendantNode : descendantNodes){
			  Id descNodeId = descendantNode.getNodeId();
			  // Every descendant must already have a context for this affiliate, because cna is
			  // dereferenced without a null check; the lock-insensitive load bypasses the cache,
			  // so the cached entries for each descendant are not read or refilled here.
			  ContextualizedNodeAffiliate<T> cna = loadContextualizedAffiliateLockInsensitive(
					 descNodeId, affIdentifier, objType);
			  
			  NodeAffiliateContext descContext = cna.getContext();
			  // Descendants get the same LockProfile object as the overriding context, so a node
			  // lock override pushes the overriding node's lock state down the whole branch.
			  descContext.setLockProfile(lockProfile);
			  _affiliateContextDao.persist(descContext);
			  descContextIds.add(descContext.getId());
			  }
		  //update affiliate object for descendant context
		  _module.update(affiliate, descContextIds);
	  }
  }
  
  public void clearNodeLockOverride(Id nodeId, String affiliateIdentifier,
      AssociatedObjectType objectKind) throws PersistenceException
  {
    if (StringUtil.isEmpty(affiliateIdentifier))
    {
      throw new IllegalArgumentException(
          "affiliateIdentifier parameter is required");
    }
    if (Id.isValidPkId(nodeId) == false)
    {
      throw new IllegalArgumentException("nodeId parameter is required");
    }
    
    //find the node lock overridden context for this node
    ContextualizedNodeAffiliate<T> contextualizedAff = loadContextualizedAffiliateLockInsensitive(nodeId, affiliateIdentifier, objectKind);
    NodeAffiliateContext context = contextualizedAff.getContext();
    
    //the parent of the given node
    ContextualizedNodeAffiliate<T> parentContextualizedAff = null;
    NodeAffiliateContext parentContext = null;
    // The parent id is read before any change. A root parent means the node is top level and has
    // no context to inherit from.
    Id parentNodeId = _nodeMgr.loadNodeById(nodeId).getParentId();
    
    //initially we assume the parent node lock override value is null
    Id parentNodeLockOverrideId = null;
    
    //if the parent is not the root node
    if (!_nodeMgr.isRootNode(parentNodeId))
    {
      parentContextualizedAff = loadContextualizedAffiliate(parentNodeId, affiliateIdentifier, objectKind);
      parentContext = parentContextualizedAff.getContext();
      
      //take over the parent's node lock override value
      parentNodeLockOverrideId = parentContext.getNodeLockOverrideId();
    }
    //update the node lock override value for this node as well as its descendents
    context.setNodeLockOverrideId(parentNodeLockOverrideId);
    _affiliateContextDao.setChildNodeLockOverrides(context, parentNodeLockOverrideId);
    
    Id contextOverrideId = null;
    //the parent is the root node, then the override becomes null
    if (_nodeMgr.isRootNode(parentNodeId)){
    	contextOverrideId = null;
    }
    else{
    	//there is parent node. Take the parent context id if parent is node locked
        // else take the parent context's override value
    	Id parentContextId = parentContext.getId();
        Id parentContextOverrideId = parentContext.getContextOverrideId();
        // A locked parent is itself the lock source; an unlocked parent passes on whatever lock it
        // inherited, which may be null.
        contextOverrideId = parentContext.isNodeLocked() ? parentContextId : parentContextOverrideId;
    }
    context.setContextOverrideId(contextOverrideId);
    
    //link the descendants to the new override
    if(null != contextOverrideId){
    	_affiliateContextDao.setChildContextOverrides(context, contextOverrideId);
    }
    
    _affiliateContextDao.persist(context);
    // Contexts were changed directly through the DAO, so this node's cache entries are dropped to
    // avoid serving the old override state.
    ContextualizedNodeAffiliateCache.get().clearForNode(nodeId, _module.getAffiliateTypeIdentifier());
  }
    
  /**
   * {@inheritDoc}
   */
  public T introduceAffiliate(T affiliateTemplate,
      Id nodeId) throws PersistenceException
  {
    if (affiliateTemplate == null)
    {
      throw new IllegalArgumentException("affiliateTemplate parameter is required");
    }
    if (Id.isValidPkId(nodeId) == false)
    {
      throw new IllegalArgumentException("nodeId parameter is required");
    }
    
    //for each node
    List<Node> nodes = _nodeMgr.loadAllChildren(_nodeMgr.loadRootNode().getNodeId());
    for(Node node : nodes)
    {
    	if(!_nodeMgr.isRootNode(node.getNodeId())){
    		//load the context
    	    NodeAffiliateContext context = 
    	    	_affiliateContextDao.loadAffiliateContextByNode(
    	        _module.getAffiliateTypeIdentifier(), 
    	        affiliateTemplate.getAffiliateIdentifier(),
    	        node.getNodeId(), 
    	        affiliateTemplate.getApplicableNodeObjectType());
    	    // An existing context is kept unless its affiliate row is missing, so introducing the
    	    // same affiliate twice adds no duplicates.
    	    establishAffiliateContext(affiliateTemplate, node.getNodeId(), context);
        }
    }
    // Contexts may have been created on any node, so the whole cache is cleared instead of one
    // node.
    ContextualizedNodeAffiliateCache.get().clear();
    
    //reload the specified affiliate
    ContextualizedNodeAffiliate<T> context = loadContextualizedAffiliate(
        nodeId,
        affiliateTemplate.getAffiliateIdentifier(),
        affiliateTemplate.getApplicableNodeObjectType());
    return context.getNodeAffiliate();
  }

  /**
   * {@inheritDoc}
   */
  public void delete(final NodeAffiliate affiliate)
  {
    if (affiliate == null)
    {
      throw new IllegalArgumentException(
          "affiliate parameter is required");
    }
    try
    {
      // The node id is read before the delete because it is needed afterwards to clear that node's
      // cache entries.
      Id nodeId = _affiliateContextDao.loadById(
          affiliate.getNodeContextId()).getNodeId();
      
      _affiliateContextDao.deleteById(affiliate.getNodeContextId());
      ((NodeAffiliateModule)_module).delete(affiliate);     
      ContextualizedNodeAffiliateCache.get().clearForNode(nodeId, _module.getAffiliateTypeIdentifier());
    }
    catch (KeyNotFoundException e)
    {
      StringBuilder msg = new StringBuilder();
      msg.append("The given affiliate doesn't actually exist in the database: [");
      msg.append(_module.getAffiliateTypeIdentifier());
      msg.append("::");
      msg.append(affiliate.getAffiliateIdentifier().toString());
      msg.append("]");
      // A context id that does not resolve is turned into an unchecked exception, so callers of
      // delete need no checked handling.
      throw new PersistenceRuntimeException(msg.toString());
    }
  }
  
  /**
   * @see blackboard.platform.institutionalhierarchy.service.NodeAffiliateManagerEx#createAffiliates(blackboard.platform.institutionalhierarchy.NodeAffiliateModule, blackboard.platform.institutionalhierarchy.NodeInternal)
   */
  public void createAffiliates(NodeAffiliateModule<T> module, NodeInternal node) 
    throws PersistenceException, InstitutionalHierarchyException      
  {
	
	if (null == module || null == node || Id.isValidPkId(node.getId()) == false)
    {
	    throw new IllegalArgumentException("valid module and node values are required");
    }  
  
    //the new node is a top level node
    boolean isTopLevel = _nodeMgr.isRootNode(node.getParentId());

    if (isTopLevel)
    {
    	//create a brand new set of default contexts that has nothing to do with lock override 
    	try
        {
          List<T> affiliates = module.getAllAffiliates();
          
          for(T affiliate : affiliates){
            //create the new context
            establishAffiliateContext(affiliate, node.getId(), null);
          }
        }
        catch (Exception e)
        {
          String msg = "Error getting affiliate list for module: "
              + module.getAffiliateTypeIdentifier();
          throw new InstitutionalHierarchyException(msg, e,
              InstitutionalHierarchyException.ErrorKey.Generic);
        }
    }
    else
    {
      //for each parent affiliate
      List<ContextualizedNodeAffiliate<T>> affiliates = loadContextualizedAffiliates(node.getParentId(), null, false);
      for(ContextualizedNodeAffiliate<T> affiliate : affiliates)
      {
        createLockSensitiveAffiliateContext(affiliate, node.getId());
      }
    }
  }
  
  /**
   * Creates the affiliate context for the given node from the parent's context, taking over
   * the parent's lock (context override) and node lock override.
   * @param parentAffiliate
   * @param nodeId
   */
  private void createLockSensitiveAffiliateContext(ContextualizedNodeAffiliate<T> parentAffiliate, Id nodeId){
	  Id contextId;
	  // The child inherits the lock source: the parent context if the parent is node locked,
	  // otherwise the parent's own inherited override.
	  if(parentAffiliate.getContext().isNodeLocked()){
		  contextId = parentAffiliate.getContext().getId();
	  }
	  else{
		  contextId = parentAffiliate.getContext().getContextOverrideId();
	  }
	  NodeAffiliateContext context = new NodeAffiliateContext(
			  	parentAffiliate.getNodeAffiliate(), 
        		_module.getAffiliateTypeIdentifier(),
        		NodeAffiliateContext.DEFAULT_LOCK_PROFILE,
        		nodeId,
        		contextId);
	  // The child also carries the parent's node lock override id, so a later clear over the
	  // branch reaches it.
	  context.setNodeLockOverrideId(parentAffiliate.getContext().getNodeLockOverrideId());
	  // The child shares the parent's affiliate object but gets its own context, saved as new.
	  saveAffiliate(parentAffiliate.getNodeAffiliate(), context, true);
  }
  
  /**
   * Creates the context for the node if it is missing, or resets it if its affiliate is gone
   */
  private void establishAffiliateContext(T affiliate, Id nodeId, NodeAffiliateContext context){
	  if (context == null)
      {
	    //create the new context
        context = new NodeAffiliateContext(affiliate, 
        		_module.getAffiliateTypeIdentifier(),
        		NodeAffiliateContext.DEFAULT_LOCK_PROFILE,
        		nodeId,
        		null);
        saveAffiliate(affiliate, context, true);
      }
      else
      {
        NodeAffiliate loadedAffiliate = _module.get(context);
        if (loadedAffiliate == null)
        {
          //orphan detected, reset it
          context.reset();
          saveAffiliate(affiliate, context, true);  
        }
      }
  }

  /**
   * Persists the context and the affiliate, then clears the node's cache entries
   */
  private void saveAffiliate(T affiliate, NodeAffiliateContext context, boolean isNew){
	  // The context is persisted before the module save so the module can refer to the context id.
	  _affiliateContextDao.persist(context);
	  _module.save(affiliate, context, isNew);
	  ContextualizedNodeAffiliateCache.get().clearForNode(context.getNodeId(),
              _module.getAffiliateTypeIdentifier());
  }
  
  public void clearNodeLockOverrideInNodeHierarchy(Id nodeId, String affiliateIdentifier,
      AssociatedObjectType objectKind, boolean includeGivenNode) throws PersistenceException
  {
    /**
     * Should get nodes describing the node hierarchy that included or excluded the given node
     */
    List<Id> nodesWithLockOverrides = loadChildNodesWithNodeLockOverrides(nodeId,
        _module.getAffiliateTypeIdentifier(), affiliateIdentifier, objectKind, includeGivenNode);
    
    // The whole cache is cleared only when at least one override was cleared.
    if (!CollectionUtils.isEmpty(nodesWithLockOverrides))
    {
      for (Id nId : nodesWithLockOverrides)
      {
        clearNodeLockOverride(nId, affiliateIdentifier, objectKind);
      }
      
      /**
       * Contexts of several nodes have changed, so the whole cache is cleared
       */
      ContextualizedNodeAffiliateCache.get().clear();
    }
  }
  
  /**
   * Get node IDs of all children nodes down the hierarchy with node lock overrides.
   * @param nodeId
   * @param affiliateGroupIdentifier
   * @param affiliateIdentifier
   * @param objectKind
   * 
   * @return
   */
  public List<Id> loadChildNodesWithNodeLockOverrides(
      Id nodeId, String affiliateGroupIdentifier, String affiliateIdentifier, AssociatedObjectType objectKind)
      throws PersistenceException
  {
    return loadChildNodesWithNodeLockOverrides(nodeId, affiliateGroupIdentifier, affiliateIdentifier, objectKind, false);
  }

  
  /**
   * Get node IDs of all children nodes down the hierarchy with node lock overrides. 
   * @param nodeId
   * @param affiliateGroupIdentifier
   * @param affiliateIdentifier
   * @param objectKind
   * @param includeGivenNode - if TRUE, the list may include the given node
   *                           if FALSE, the list will not include the given node
   * 
   * @return
   */
  private List<Id> loadChildNodesWithNodeLockOverrides(
      Id nodeId, String affiliateGroupIdentifier, String affiliateIdentifier, 
      AssociatedObjectType objectKind, boolean includeGivenNode)
      throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory
        .getInstance()
        .loadSelect(
            "institutional_hierarchy/institutional_hierarchy_db_specific/load.nodes.with.node.lock.override");
    
    query.addMap(AnnotationMappingFactory.getMap(NodeAffiliateContext.class));
    query.setValue("nodeId", nodeId);
    query.setValue("affiliateGroupId", new StringWrapper(affiliateGroupIdentifier, false));
    query.setValue("affiliateId", new StringWrapper(affiliateIdentifier, false));
    query.setValue("associatedObjectType", objectKind);
    // The object-type filter is switched on only when a kind is given; null matches every object
    // type.
    query.setVariable("includeAssociatedObjectType", objectKind != null ? true : false);
    query.setVariable("includeGivenNode", includeGivenNode);
    
    query.setRowHandler(new RowHandler()
    {
      public Object processRow(SelectQuery sQuery, ResultSet rst)
          throws SQLException, PersistenceException
      {
        return Bb5Util.unmarshallId(rst, "mi_node_pk1", NodeInternal.DATA_TYPE, sQuery.getContainer());
      }
    });

    query.run();
    return new QueryLoader<Id>().getResults(query);
  }
  
  public boolean nodeHasNodeLockOverrideInBranch(Id nodeId)
      throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory
        .getInstance()
        .loadSelect(
            "institutional_hierarchy/institutional_hierarchy_db_specific/load.node.branch.node.lock.override.count");

    query.setValue("nodeId", nodeId);
    
    query.setRowHandler(new RowHandler()
    {
      public Object processRow(SelectQuery sQuery, ResultSet rst)
          throws SQLException, PersistenceException
      {
        return DbUtil.getInteger(rst, "nodeLockOverrideCount");
      }
    });

    query.run();
    List<Integer> results = new QueryLoader<Integer>().getResults(query);
    
    /**
     * If the count of node lock overrides greater than zero, then there is a node lock override
     * in this branch, otherwise not
     */
    return results.get(0) > 0 ? true : false;
  }
}
