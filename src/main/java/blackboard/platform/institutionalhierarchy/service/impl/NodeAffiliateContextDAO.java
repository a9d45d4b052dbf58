/*
 * Reads and updates NodeAffiliateContext records, keyed by node, affiliate group, affiliate
 * identifier and an optional associated object type. The simple lookups build a SimpleSelectQuery
 * on the DAO's mapping. The other methods load named external SQL, bind values and set an
 * includeAssociatedObjectType flag so a null type drops that condition. The two update methods
 * write an override id, or null, into child contexts matching a given context.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.institutionalhierarchy.HeavyNodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeInternal;

import java.util.List;

/**
 * DAO bound to the NodeAffiliateContext mapping, which every query here adds as its map.
 */
public class NodeAffiliateContextDAO extends SimpleDAO<NodeAffiliateContext>
{
  public NodeAffiliateContextDAO()
  {
    super(NodeAffiliateContext.class);
  }
  
  public List<NodeAffiliateContext> loadAffiliateGroupContext(String affiliateGroupId, Id nodeId, AssociatedObjectType associatedObjectType)
  {
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap());
    query.addWhere("nodeId", nodeId);
    query.addWhere("affiliateGroupId", affiliateGroupId );
    // With a null type, the filter is left out and contexts of every object type match.
    if( associatedObjectType != null )
    {
      query.addWhere("associatedObjectType", associatedObjectType);
    }
    return getDAOSupport().loadList(query);
  }

  public NodeAffiliateContext loadAffiliateContextByNode( String affiliateGroupIdentifier, String affiliateIdentifier, Id nodeId, AssociatedObjectType associatedObjectType )
  {
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap());
    query.addWhere("nodeId", nodeId);
    query.addWhere("affiliateId", affiliateIdentifier);
    query.addWhere("affiliateGroupId", affiliateGroupIdentifier);
    if( associatedObjectType != null )
    {
      query.addWhere("associatedObjectType", associatedObjectType);
    }
    // A lookup that finds no row returns null instead of throwing KeyNotFoundException; any other
    // failure still propagates.
    try
    {
      return getDAOSupport().load(query);
    }
    catch( KeyNotFoundException e )
    {
      return null;      
    }
  }  
  
  /**
   * Takes the affiliate identifier before the group identifier, the reverse of
   * loadAffiliateContextByNode, so callers must check the argument order.
   */
  public NodeAffiliateContext loadOverrideSensitiveAffiliateContextByNode(String affiliateIdentifier, String affiliateGroupIdentifier,
      Id nodeId, AssociatedObjectType associatedObjectType) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("institutional_hierarchy/institutional_hierarchy/load.context.affiliate");
    query.addMap(getDAOSupport().getMap());
    query.setValue("nodeId",nodeId);
    query.setValue("affiliateId", new StringWrapper(affiliateIdentifier, false));
    query.setValue("affiliateGroupId", new StringWrapper(affiliateGroupIdentifier, false));
    // The flag tells the external SQL whether to apply the type condition, and the type value is
    // bound only when it is present.
    query.setVariable("includeAssociatedObjectType", associatedObjectType != null);
    if( associatedObjectType != null )
    {
      query.setValue("associatedObjectType", associatedObjectType);
    }
    query.run();
    // The external query is expected to produce a single context, which is cast and returned
    // directly.
    return (NodeAffiliateContext)query.getResult();
  }
  
  public List<NodeAffiliateContext> loadAffiliateContextListByNode( String affiliateGroupIdentifier, Id nodeId, AssociatedObjectType associatedObjectType ) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("institutional_hierarchy/institutional_hierarchy/load.context.affiliate.list");
    query.addMap(getDAOSupport().getMap());
    query.setValue("nodeId",nodeId);
    query.setValue("affiliateGroupId", new StringWrapper(affiliateGroupIdentifier, false));
    query.setVariable("includeAssociatedObjectType", associatedObjectType != null);
    if( associatedObjectType != null )
    {
      query.setValue("associatedObjectType", associatedObjectType);
    }
    query.run();
    return new QueryLoader<NodeAffiliateContext>().getResults(query);
  }  
  
  /**
   * Like loadAffiliateContextListByNode, but the query also joins the node mapping so that each
   * result carries its node.
   */
  public List<HeavyNodeAffiliateContext> loadAffiliateContextListByNodeHeavy( String affiliateGroupIdentifier, Id nodeId, AssociatedObjectType associatedObjectType ) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("institutional_hierarchy/institutional_hierarchy/load.context.affiliate.list.heavy");
    query.addMap(getDAOSupport().getMap());
    query.addMap(AnnotationMappingFactory.getMap(NodeInternal.class));
    query.setValue("nodeId",nodeId);
    query.setValue("affiliateGroupId", new StringWrapper(affiliateGroupIdentifier, false));
    query.setVariable("includeAssociatedObjectType", associatedObjectType != null);
    if( associatedObjectType != null )
    {
      query.setValue("associatedObjectType", associatedObjectType);
    }
    // The column groups arrive in the order the maps were added, context first and node second;
    // each row becomes a HeavyNodeAffiliateContext holding the context and the parsed node bean.
    query.setRowTransformer( new RowTransformer()
    {
      public Object transformRow(List<Object> objects)
      {
        NodeAffiliateContext nodeAffiliateContext = (NodeAffiliateContext)objects.get(0);
        NodeInternal nodeInternal = (NodeInternal)objects.get(1);
        return new HeavyNodeAffiliateContext( nodeAffiliateContext, NodeInternal.parseNodeBean(nodeInternal));
      } 
    });
    query.run();
    return new QueryLoader<HeavyNodeAffiliateContext>().getResults(query);
  }
  
  /**
   * Updates child contexts that match this context's node, group, affiliate and type, setting
   * their context override to the given id; a null id sets the variable setNull to true.
   */
  public void setChildContextOverrides(NodeAffiliateContext context, Id contextOverrideId) throws PersistenceException
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("institutional_hierarchy/institutional_hierarchy_db_specific/update.child.contexts");
    query.addMap(getDAOSupport().getMap());
    query.setValue("nodeId",context.getNodeId());
    query.setValue("affiliateGroupId",new StringWrapper(context.getAffiliateGroupId(), false));
    query.setValue("affiliateId", new StringWrapper(context.getAffiliateIdentifier(), false));
    // Unlike the select methods, the type value is bound even when it is null;
    // includeAssociatedObjectType decides whether the SQL uses it.
    query.setValue("associatedObjectType", context.getAssociatedObjectType());
    query.setValue("contextOverrideId", contextOverrideId);
    query.setVariable("includeAssociatedObjectType", context.getAssociatedObjectType() != null);
    query.setVariable("setNull", contextOverrideId == null );
    query.run();    
  }
 
  /**
   * Same matching as setChildContextOverrides, but writes the node lock override id; a null id
   * sets setNull to true.
   */
  public void setChildNodeLockOverrides(NodeAffiliateContext context, Id nodeLockOverrideId) throws PersistenceException
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("institutional_hierarchy/institutional_hierarchy_db_specific/update.child.node.lock.override.contexts");
    query.addMap(getDAOSupport().getMap());
    query.setValue("nodeId",context.getNodeId());
    query.setValue("affiliateGroupId",new StringWrapper(context.getAffiliateGroupId(), false));
    query.setValue("affiliateId", new StringWrapper(context.getAffiliateIdentifier(), false));
    query.setValue("associatedObjectType", context.getAssociatedObjectType());
    query.setValue("nodeLockOverrideId", nodeLockOverrideId);
    query.setVariable("includeAssociatedObjectType", context.getAssociatedObjectType() != null);
    query.setVariable("setNull", nodeLockOverrideId == null );
    query.run();
  }
  
  /**
   * Loads the child contexts that match this context and whose node lock state equals
   * lockProfile.nodeLocked.
   */
  public List<NodeAffiliateContext> loadChildAffiliateContextsByLockProfile(NodeAffiliateContext context, NodeAffiliateContext.LockProfile lockProfile) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("institutional_hierarchy/institutional_hierarchy_db_specific/load.child.contexts.by.lockprofile");
    query.addMap( getDAOSupport().getMap() );
    query.setValue("nodeId",context.getNodeId());
    query.setValue("affiliateGroupId",new StringWrapper(context.getAffiliateGroupId(), false));
    query.setValue("affiliateId", new StringWrapper(context.getAffiliateIdentifier(), false));
    query.setValue("associatedObjectType", context.getAssociatedObjectType());
    query.setVariable("includeAssociatedObjectType", context.getAssociatedObjectType() != null);
    query.setValue("nodeLocked",Boolean.valueOf(lockProfile.nodeLocked));
    query.run();
    return new QueryLoader<NodeAffiliateContext>().getResults(query);
  }  
}
