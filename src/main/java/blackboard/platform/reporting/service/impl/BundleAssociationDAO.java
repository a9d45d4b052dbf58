package blackboard.platform.reporting.service.impl;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.persist.DataType;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.InsertQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMapWrapper;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.reporting.DeploymentBundleAssociation;
import blackboard.platform.reporting.ReportDefinitionParameterValue;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;
import blackboard.platform.tagging.service.TagDbMap;
import blackboard.platform.tagging.service.TagDbPersister;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persister and loader methods for the <code>BundleAssociation</code> object.
 * 
 */
public class BundleAssociationDAO extends SimpleDAO<BundleAssociation>
{
  /**
   * Each joined table gets its own alias. The join and the criteria below refer to tables by these
   * names.
   */
  private static final String BUNDLE_ASSOC_ALIAS = "rba";
  private static final String BUNDLE_ASSOC_TAG_ALIAS = "rbat";
  private static final String BUNDLE_ASSOC_PARAM_ALIAS = "rbapr";
  private static final String TAG_ALIAS = "t";

  /**
   * Constructor
   */
  public BundleAssociationDAO()
  {
    // The wrapped map chooses the concrete BundleAssociation subclass for each row. See
    // BundleAssociationDbMap below.
    super(new BundleAssociationDbMap());
    getDAOSupport().setPermissionTarget("BundleAssociation");
  }

  /**
   * Returns a new instance of this loader
   * 
   * @return A new <code>BundleAssociationDAO</code> object
   */
  public static final BundleAssociationDAO getInstance()
  {
    return new BundleAssociationDAO();
  }

  /**
   * Top level method for loading the BundleAssociation by its id. Will join in Tags and Report
   * Definition Parameter Values if requested.
   * 
   * @param id
   * @param loadTags
   * @param loadParams
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public BundleAssociation loadById(Id id, boolean loadTags, boolean loadParams)
      throws PersistenceException, KeyNotFoundException
  {
    // The joins can return several rows for one association. After folding in unmarshallHeavyLoad,
    // the id filter leaves at most one association.
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), BUNDLE_ASSOC_ALIAS);
    query.getCriteria().add(query.getCriteria().equal("id", id));

    if(loadTags)
    {
      addTagJoin(query);
    }

    if(loadParams)
    {
      addParameterJoin(query);
    }

    getDAOSupport().execute(query);
    List<BundleAssociation> list = unmarshallHeavyLoad(query.getResults());
    // An unknown id throws KeyNotFoundException with a localized message. It never returns null.
    if(list.size() == 0)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("platform");
      throw new KeyNotFoundException(bundle.getString("db.persist.err.not.found"));
    }
    return list.get(0);
  }

  /**
   * Top level method for loading a list of <code>BundleAssociation</code> objects by the id of
   * their associated element. Will join in Tags and Report Definition Parameter Values if requested.
   * 
   * @param id
   * @param loadTags
   * @param loadParams
   * @return
   */
  public List<BundleAssociation> loadAllByAssociatedElementId(Id id, boolean loadTags,
      boolean loadParams)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), BUNDLE_ASSOC_ALIAS);
    Criteria criteria = query.getCriteria();
    DataType dataType = id.getDataType();
    // Only deployment ids are accepted, matched by identity against the DataType constant. Any
    // other type throws before a query runs.
    if(dataType == Deployment.DATA_TYPE)
    {
      criteria.add(criteria.equal("deploymentId", id));
    }
    else
    {
      throw new RuntimeException("Unsupported associated element id provided");
    }

    if(loadTags)
    {
      addTagJoin(query);
    }

    if(loadParams)
    {
      addParameterJoin(query);
    }

    getDAOSupport().execute(query);
    // No matches gives an empty list, unlike loadById, which throws.
    return unmarshallHeavyLoad(query.getResults());
  }

  /**
   * Top level method for clearing out tags for the specified BundleAssociation
   * 
   * @param bundleAssocId
   */
  public void deleteAllTags(Id bundleAssocId)
  {
    // Only the link rows are removed. The Tag rows stay, because tags are shared by value across
    // associations.
    DeleteQuery query = new DeleteQuery(AnnotationMappingFactory.getMap(BundleAssociationTag.class));
    query.getCriteria().add(query.getCriteria().equal("bundleAssocId", bundleAssocId));
    getDAOSupport().execute(query);
  }

  /**
   * Top level method for adding a string tag to the given BundleAssociation
   * 
   * @param bundleAssocId
   * @param tag
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void addTag(Id bundleAssocId, String tag) throws PersistenceException, ValidationException
  {
    Tag aTag = null;
    try
    {
      // An existing tag with this value is reused. A new Tag is persisted only when the lookup
      // throws KeyNotFoundException.
      aTag = TagDbLoader.Default.getInstance().loadByTagValue(tag);

    }
    catch(KeyNotFoundException knfe)
    {
      aTag = new Tag(tag);
      TagDbPersister.Default.getInstance().persist(aTag);
    }
    // Each call inserts a new link row. Repeats of the same tag are filtered out later, on load,
    // in unmarshallHeavyLoad.
    BundleAssociationTag baTag = new BundleAssociationTag(bundleAssocId, aTag.getId());
    InsertQuery query = new InsertQuery(AnnotationMappingFactory.getMap(BundleAssociationTag.class),
        baTag);
    getDAOSupport().execute(query);
  }

  /**
   * Top level method for clearing out parameters for the specified BundleAssociation
   * 
   * @param bundleAssocId
   */
  public void deleteAllParameters(Id bundleAssocId)
  {
    DeleteQuery query = new DeleteQuery(BundleAssociationParameterValueMappingFactory.getMap());
    query.getCriteria().add(query.getCriteria().equal("bundleAssociationId", bundleAssocId));
    getDAOSupport().execute(query);
  }

  /**
   * Top level method to add a parameter to the specified BundleAssociation
   * 
   * @param bundleAssocId
   * @param param
   */
  public void addParameter(Id bundleAssocId, ReportDefinitionParameterValue param)
  {
    // Only the report definition id, name and value are taken from param. The owning association
    // comes from bundleAssocId.
    BundleAssociationParameterValue baParam = new BundleAssociationParameterValue(bundleAssocId,
        param.getReportDefinitionId(), param.getName(), param.getValue());
    InsertQuery query = new InsertQuery(BundleAssociationParameterValueMappingFactory.getMap(),
        baParam);
    getDAOSupport().execute(query);
  }

  /**
   * Utility method for building up the join to the Tags
   * 
   * @param query
   */
  private void addTagJoin(SimpleJoinQuery query)
  {
    // Joins association to link table, then link table to Tag. Left outer joins keep associations
    // that have no tags.
    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter,
        AnnotationMappingFactory.getMap(BundleAssociationTag.class), BUNDLE_ASSOC_TAG_ALIAS,
        "bundleAssocId", "id", false);
    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, TagDbMap.MAP, TAG_ALIAS, "id",
        BUNDLE_ASSOC_TAG_ALIAS, "tagId", true);
  }

  /**
   * Utility method for building up the join to the bundle association parameter values
   * 
   * @param query
   */
  private void addParameterJoin(SimpleJoinQuery query)
  {
    // Joins straight on bundleAssociationId. A left outer join keeps associations that have no
    // parameters.
    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter,
        BundleAssociationParameterValueMappingFactory.getMap(), BUNDLE_ASSOC_PARAM_ALIAS,
        "bundleAssociationId", "id", true);
  }

  /**
   * Utility method used for taking the list of results and mapping them to a list of
   * <code>BundleAssociation</code> objects. This method assumes that Tags and Parameters, if they
   * have been specified on this query, are returned in the same results.
   * 
   * @param results
   * @return
   */
  private List<BundleAssociation> unmarshallHeavyLoad(List<List<Identifiable>> results)
  {
    // Rows repeat an association once per joined combination. For example, 2 tags and 3 parameters
    // give 6 rows. The list keeps the order in which associations are first seen; the map folds
    // repeats onto that first instance.
    List<BundleAssociation> bAssocs = new ArrayList<BundleAssociation>();
    Map<Id, BundleAssociation> baMap = new HashMap<Id, BundleAssociation>();

    for(List<Identifiable> row : results)
    {
      // Reset for each row. The BundleAssociation must come before its tags and parameters in the
      // row, or the calls below throw NullPointerException.
      BundleAssociation currentBundleAssoc = null;
      for(Identifiable obj : row)
      {
        if(obj instanceof BundleAssociation)
        {
          currentBundleAssoc = (BundleAssociation)obj;
          Id key = currentBundleAssoc.getId();

          // Reuse the already collected bundle association with this id, if any.
          if(baMap.containsKey(key))
          {
            // This row's own copy is dropped, so children attach to the instance already in the
            // list.
            currentBundleAssoc = baMap.get(key);
          }
          else
          {
            bAssocs.add(currentBundleAssoc);
            baMap.put(key, currentBundleAssoc);
          }
        }
        else if(obj instanceof Tag)
        {
          // Because of the direction of the foreign keys, this query can return duplicates
          // depending on the base table that the query was joined from. Avoid adding duplicates.
          Tag tag = (Tag)obj;
          if(currentBundleAssoc.getTags() != null && currentBundleAssoc.getTags().contains(tag))
          {
            continue;
          }
          currentBundleAssoc.addTag((Tag)obj);
        }
        else if(obj instanceof BundleAssociationParameterValue)
        {
          // Based on the direction of joins for this map, it's possible that duplicates would be
          // returned here. We will do a "duplicate" check.
          BundleAssociationParameterValue param = (BundleAssociationParameterValue)obj;
          if(currentBundleAssoc.getParameters() != null
              && currentBundleAssoc.getParameters().contains(param))
          {
            continue;
          }

          // Stored as a plain ReportDefinitionParameterValue without the association id. Callers
          // get the same type they pass to addParameter.
          ReportDefinitionParameterValue rdParam = new ReportDefinitionParameterValue(
              param.getReportDefinitionId(), param.getName(), param.getValue());
          currentBundleAssoc.addParameter(rdParam);
        }
      }
    }
    return bAssocs;
  }

  /**
   * This DbObjectMap wrapper instantiates the proper subclass of <code>BundleAssociation</code>
   * based on the type of associated element loaded.
   * 
   */
  private static class BundleAssociationDbMap extends DbObjectMapWrapper
  {
    /**
     * Constructor
     */
    public BundleAssociationDbMap()
    {
      super(AnnotationMappingFactory.getMap(BundleAssociation.class));
    }

    @Override
    public Object newObjectInstance(ResultSet resultSet, String strTableAlias) throws SQLException,
        PersistenceException
    {
      Id associatedId = null;
      // The subclass is decided by the deploymentId column alone. A row with no valid deployment
      // id aborts the whole load.
      Mapping map = this.getMapping("deploymentId");
      associatedId = (Id)map.unmarshall(DatabaseContainer.getDefaultInstance(), resultSet,
          strTableAlias);

      // A valid deployment id marks a deployment association
      if(Id.isValid(associatedId))
      {
        return new DeploymentBundleAssociation();
      }
      else
      {
        throw new RuntimeException("Unrecognized BundleAssociation type encountered");
      }
    }

    @Override
    public DbUnmarshaller getUnmarshaller()
    {
      // Both unmarshallers are built on this wrapper, so newObjectInstance above is used for every
      // row.
      return new DbBbObjectMapUnmarshaller(this);
    }

    @Override
    public DbUnmarshaller getUnmarshaller(String tableAlias)
    {
      return new DbBbObjectMapUnmarshaller(this, tableAlias);
    }
  }
}
