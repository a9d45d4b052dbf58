package blackboard.platform.contentsystem.manager;

import blackboard.base.GenericFieldComparator;
import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleExistsQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.metadata.impl.CourseEntityMapFactory;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.CSResourceLinkWrapper;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Order;
import blackboard.platform.query.OrderBy;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class extends {@link blackboard.persist.dao.impl.SimpleDAO} for basic CRUD methods on a resource
 * link object.
 *
 */

public class CSResourceLinkDAO extends SimpleDAO<CSResourceLink>
{
  /**
   * Default Constructor - Not a singleton class.
   */
  public CSResourceLinkDAO()
  {
    // Binds the generic DAO support to the CSResourceLink mapping used by every query below.
    super(CSResourceLink.class);
  }

  /**
   * Access the DAO's db map.
   * <p>
   * NOTE: The use of this method is not recommended as it exposes the actual representation of the persisted
   * objects, which should stay hidden from the Content System API.
   *
   * @return {@link DbObjectMap}
   */
  public DbObjectMap getDbObjectMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * Loads a {@link List} of {@link CSResourceLink} objects whose parent id matches the supplied id,
   * resource id supplied is same, and version is the same.
   *
   * @return {@link List} of {@link CSResourceLink}
   */
  public List<CSResourceLink> loadByParentIdAndResourceIdAndRevisionId(Id parentId, String resourceId, int revisionId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // Each filter is added only when its value is usable, so an invalid parentId or empty
    // resourceId widens the match instead of failing.
    if(Id.isValid(parentId))
    {
      query.addWhere("parentId", parentId);
    }

    if(StringUtil.notEmpty(resourceId))
    {
      query.addWhere("resourceId", resourceId);
    }

    // A revision of zero or less means an unversioned link, matched as a null version column
    // rather than ignored.
    if(revisionId > 0)
    {
      query.addWhere("version", revisionId);
    }
    else
    {
      query.addNullWhere("version");
    }

    // Private links are never returned by this lookup.
    query.addWhere("storageType", CSResourceLink.StorageType.PUBLIC);

    return getDAOSupport().loadList(query);
  }

  /**
   * Loads a {@link List} of {@link CSResourceLink} objects whose course id and parent id match the supplied ids.
   *
   * @return {@link List} of {@link CSResourceLink}
   */
  public List<CSResourceLink> loadByCourseIdAndParentId(Id courseId, Id parentId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    if(Id.isValid(courseId))
    {
      query.addWhere("courseId", courseId);
    }

    if(Id.isValid(parentId))
    {
      query.addWhere("parentId", parentId);
    }

    return getDAOSupport().loadList(query);
  }

  /**
   * Tests if a {@link CSResourceLink} object exists whose course id matches the supplied course id, resourceId matches the
   * supplied resource id, and version is the same as the supplied version.
   *
   * @return boolean
   */
  public boolean existsByCourseIdAndResourceId(Id courseId, String resourceId, int revisionId)
  {
    SimpleExistsQuery query = new SimpleExistsQuery(getDAOSupport().getMap(), "link");
    Criteria criteria = query.getCriteria();

    if(Id.isValid(courseId))
    {
      criteria.add(criteria.equal("courseId", courseId));
    }

    // A LIKE on the bare resource id with a trailing wildcard, so any link whose id starts with
    // that prefix counts as a match.
    if(StringUtil.notEmpty(resourceId))
    {
      // Match on the resource id portion of the permanent id only, ignoring any suffix
      criteria.add(criteria.like("resourceId", ResourceUtil.getResourceIdFromPermanentId(resourceId) + "%", false, false, false));
    }

    // Same version rule as the loaders: zero or negative means only rows with a null version.
    if(revisionId > 0)
    {
      criteria.add(criteria.equal("version", revisionId));
    }
    else
    {
      criteria.add(criteria.isNull("version"));
    }

    criteria.add(criteria.equal("storageType", CSResourceLink.StorageType.PUBLIC));

    getDAOSupport().execute(query);
    // The exists query yields a Boolean result after execution.
    return (Boolean) query.getResult();
  }

  /**
   * Loads a {@link List} of {@link CSResourceLink} objects whose course id matches the supplied course id, and
   * resource id, and version.
   *
   * @return {@link List} of {@link CSResourceLink}
   */
  public List<CSResourceLink> loadByCourseIdAndResourceId(Id courseId, String resourceId, int revisionId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    if(Id.isValid(courseId))
    {
      query.addWhere("courseId", courseId);
    }

    if(StringUtil.notEmpty(resourceId))
    {
      query.addWhere("resourceId", resourceId);
    }

    if(revisionId > 0)
    {
      query.addWhere("version", revisionId);
    }
    else
    {
      query.addNullWhere("version");
    }

    query.addWhere("storageType", CSResourceLink.StorageType.PUBLIC);

    return getDAOSupport().loadList(query);
  }

  /**
   * Loads {@link CSResourceLink}s by an unique set identifiers. It requires the {@link ResourceLinkSearch} to have values
   * for the courseId and/or resourceId and may be configured to perform as full entity match (i.e. include the key's version)
   * or version agnostic.
   *
   * @param search
   * @return {@link List<CSResourceLink>}
   */
  public List<CSResourceLink> loadBySearch(ResourceLinkSearch search)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria criteria = query.getCriteria();

    boolean validSearch = false;
    if(Id.isValid(search.getCourseId()))
    {
      criteria.add(criteria.equal("courseId", search.getCourseId()));
      validSearch = true;
    }

    // Prefix match, as in existsByCourseIdAndResourceId, so links of the same resource under other
    // suffixes are included.
    if(StringUtil.notEmpty(search.getResourceId()))
    {
      // Match on the resource id portion of the permanent id only, ignoring any suffix
      criteria.add(criteria.like("resourceId", ResourceUtil.getResourceIdFromPermanentId(search.getResourceId()) + "%", false));

      validSearch = true;
    }

    // Null or zero version makes the search version agnostic; unlike the int-based loaders it does
    // not restrict to a null version.
    if(search.getVersion() != null && search.getVersion() != 0)
    {
      if(search.getVersion() < 0)
      {
        throw new IllegalArgumentException("ResourceLinkSearch requires a non-negative version.");
      }

      criteria.add(criteria.equal("version", search.getVersion()));
    }

    // At least one of courseId or resourceId is required so the query can never load every link in
    // the table.
    if(!validSearch)
    {
      throw new IllegalArgumentException("ResourceLinkSearch requires that a valid courseId or resourceId be set.");
    }

    if(search.getStorageType() != null)
    {
      criteria.add(criteria.equal("storageType", search.getStorageType()));
    }

    if(search.getCourseIdNotNull())
    {
      criteria.add(criteria.isNotNull("courseId"));
    }

    for (ResourceLinkSearch.OrderBy orderBy : search.getOrderBys())
    {
      query.addOrderBy(orderBy.getOrderByField().getName(), orderBy.isAscending(), orderBy.getNullsLast());
    }

    return getDAOSupport().loadList(query);
  }

  /**
   * Loads all of the resource links by course id.
   *
   * @param courseId
   * @return
   */
  public List<CSResourceLink> loadByCourseId(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // No validity check: the courseId is always added as a filter, even when null.
    query.addWhere("courseId", courseId);
    return getDAOSupport().loadList(query);
  }

  /**
   * Loads a {@link List} of public {@link CSResourceLinkWrapper} objects whose course id matches the supplied course id,
   * and associates each resource link object with its corresponding course and parent entity.
   *
   * @return {@link List} of {@link CSResourceLinkWrapper}
   */
  public List<CSResourceLinkWrapper> loadWrapperByCourseId(Id courseId)
  {
    return loadWrapperByCourseId(courseId, false);
  }

  /**
   * Loads a {@link List} of {@link CSResourceLinkWrapper} objects whose course id matches the supplied course id,
   * and associates each resource link object with its corresponding course and parent entity, sorted by resource id.
   *
   * @return {@link List} of {@link CSResourceLinkWrapper}
   */
  public List<CSResourceLinkWrapper> loadWrapperByCourseId(Id courseId, boolean shouldLoadPublicAndPrivateLinks)
  {
    // Query for all course/link info, passing in null for resourceId means we will get all links.
    List<CSResourceLinkWrapper> result = loadWrapperLinksWithCoursesByResourceIdAndCourseId(null, courseId, shouldLoadPublicAndPrivateLinks);
    // Returned early because loadAllEntities reads the first element and would fail on an empty
    // list.
    if (result.isEmpty())
    {
      return new ArrayList<>(0);
    }

    // Query for entity info for each link.
    result = loadAllEntities(result);

    // This comparator will sort on resourceId.
    GenericFieldComparator<CSResourceLinkWrapper> resourIdComparator = new GenericFieldComparator<CSResourceLinkWrapper>(
        true, "getResourceId", CSResourceLinkWrapper.class);

    // Sorted after entity loading, since loadAllEntities groups results by parent type rather than
    // by resource id.
    Collections.sort(result, resourIdComparator);

    return result;
  }

  /**
   * Tests if a {@link CSResourceLink} object exists whose resourceId matches the supplied resourceId.
   *
   * @return boolean
   */
  public boolean existsByResourceId(String resourceId)
  {
    SimpleExistsQuery query = new SimpleExistsQuery(getDAOSupport().getMap(), "link");
    Criteria criteria = query.getCriteria();

    criteria.add(criteria.equal("resourceId", resourceId));

    getDAOSupport().execute(query);
    return (Boolean) query.getResult();
  }

  /**
   * Returns a {@link List} of all the public {@link CSResourceLinkWrapper} objects with a given resourceId.
   *
   * @param resourceId
   * @return {@link List} of {@link CSResourceLinkWrapper}
   */
  public List<CSResourceLinkWrapper> loadWrapperByResourceId(String resourceId)
  {
    // An empty resourceId would otherwise drop the filter and load public links from every course.
    if(StringUtil.isEmpty(resourceId))
    {
      return new ArrayList<>(0);
    }

    // Query for all course/link info, passing in null for courseId means we will get resource links for all courses.
    List<CSResourceLinkWrapper> links = loadWrapperLinksWithCoursesByResourceIdAndCourseId(resourceId, null);

    if(links.isEmpty())
    {
      return new ArrayList<>(0);
    }

    return loadAllEntities(links);
  }

  /**
   * Returns a {@link List} containing the joined {@link CSResourceLink}/{@link Course}
   * objects with a given {@code resourceId} belonging to the course
   * with the given {@code courseId}. The {@code resourceId} and {@code courseId} parameters
   * are optional, i.e. they can be passed to the method as empty or
   * null values. This allows for wildcard search for resources across all
   * existing courses.
   *
   * @param resourceId The resourceId of the {@link CSResourceLink} instances to search for.
   * @param courseId The courseId of the specified {@code resourceId}.
   * @param shouldLoadPublicAndPrivateLinks If true, all public and private links will be returned.  If false, only public will be returned.
   * @return The matching {@link CSResourceLinkWrapper} instances, ordered by parent data type and parent id.
   */
  public List<CSResourceLinkWrapper> loadWrapperLinksWithCoursesByResourceIdAndCourseId(String resourceId, Id courseId, boolean shouldLoadPublicAndPrivateLinks)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "link")
    {
      @Override
      protected Object transformRow(List<Object> objects)
      {
        CSResourceLink link = (CSResourceLink) objects.get(0);
        Course course = (Course) objects.get(1);
        return new CSResourceLinkWrapper(link, course, null);
      }
    };
    // Inner join, so links whose course row is missing are left out of the result.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseDbMap.MAP, "course", "id", "courseId", true);

    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder("link");

    if(StringUtil.notEmpty(resourceId))
    {
      criteria.add(builder.equal("resourceId", resourceId));
    }

    // Uses isValidPkId, a stricter check than the isValid used by the other loaders.
    if(Id.isValidPkId(courseId))
    {
      criteria.add(builder.equal("courseId", courseId));
    }

    if(!shouldLoadPublicAndPrivateLinks)
    {
      criteria.add(builder.equal("storageType", CSResourceLink.StorageType.PUBLIC));
    }
    
    OrderBy order = query.getOrderBy();
    // Ordering by parent data type is required by loadAllEntities, which batches consecutive links
    // of the same parent type.
    order.add(new Order()
    {
      @Override
      public String generateSql(OrderBy orderBy)
      {
        return "link.parent_data_type ASC, link.parent_pk1 ASC";
      }
    });

    getDAOSupport().execute(query);
    return query.getResults();
  }

  /**
   * Returns a {@link List} containing the joined public {@link CSResourceLink}/{@link Course}
   * objects with a given {@code resourceId} belonging to the course
   * with the given {@code courseId}. The {@code resourceId} and {@code courseId} parameters
   * are optional, i.e. they can be passed to the method as empty or
   * null values. This allows for wildcard search for resources across all
   * existing courses.
   *
   * @param resourceId The resourceId of the {@link CSResourceLink} instances to search for.
   * @param courseId The courseId of the specified {@code resourceId}.
   * @return The matching {@link CSResourceLinkWrapper} instances, ordered by parent data type and parent id.
   */
  public List<CSResourceLinkWrapper> loadWrapperLinksWithCoursesByResourceIdAndCourseId(String resourceId, Id courseId)
  {
    return loadWrapperLinksWithCoursesByResourceIdAndCourseId(resourceId, courseId, false);
  }

  /**
   * Helper method to query for the entities associated to all the supplied {@link CSResourceLinkWrapper} objects.
   *
   * @param links
   * @return {@link List} of {@link CSResourceLinkWrapper}.
   */
  private List<CSResourceLinkWrapper> loadAllEntities(List<CSResourceLinkWrapper> links)
  {
    List<CSResourceLinkWrapper> result = new ArrayList<>();

    Map<Id, List<CSResourceLinkWrapper>> parentIdToLinkListMap = new HashMap<>();

    // Caller must pass a non-empty list; the first link seeds the current parent type.
    CSResourceLinkWrapper linkWrapper = links.get(0);
    List<CSResourceLinkWrapper> linkList = new ArrayList<>();
    linkList.add(linkWrapper);

    Id parentId = linkWrapper.getLink().getParentId();
    parentIdToLinkListMap.put(parentId, linkList);
    DataType dataType = parentId.getDataType();

    // Relies on the input being sorted by parent type: each change of type flushes the batch
    // collected so far, so interleaved types would cause extra queries.
    for(int i = 1; i < links.size(); ++i)
    {
      linkWrapper = links.get(i);
      parentId = linkWrapper.getLink().getParentId();
      if(!dataType.equals(parentId.getDataType()))
      {
        result.addAll(loadEntitiesByType(dataType, parentIdToLinkListMap));
        parentIdToLinkListMap = new HashMap<>();
        dataType = parentId.getDataType();
      }

      // Reuses the list of the preceding link when the parent repeats; this groups links by parent
      // only because rows also come ordered by parent id.
      if(null == parentIdToLinkListMap.get(parentId))
      {
        linkList = new ArrayList<>();
      }
      linkList.add(linkWrapper);
      parentIdToLinkListMap.put(parentId, linkList);
    }

    // Flushes the last batch, which the loop never reaches.
    if(!parentIdToLinkListMap.isEmpty())
    {
      result.addAll(loadEntitiesByType(dataType, parentIdToLinkListMap));
    }

    return result;
  }

  /**
   * Loads the entities with the given type.
   *
   * @param entityDataType
   * @param idLinkMap
   * @return
   */
  private List<CSResourceLinkWrapper> loadEntitiesByType(DataType entityDataType,
      Map<Id, List<CSResourceLinkWrapper>> idLinkMap)
  {
    DbObjectMap map = new CourseEntityMapFactory(entityDataType).createDbObjectMap();
    // A type without an entity map yields no links, so those links are left out of the result.
    if(null != map)
    {
      List<CSResourceLinkWrapper> validLinks = new ArrayList<>();
      // Only links whose parent entity is found are kept; links to deleted parents are filtered
      // out here.
      for(Object object : loadEntitiesByIds(map, idLinkMap.keySet()))
      {
        Identifiable entity = (Identifiable) object;
        List<CSResourceLinkWrapper> linkList = idLinkMap.get(entity.getId());
        for(CSResourceLinkWrapper link : linkList)
        {
          link.setParentEntity(entity);
        }
        validLinks.addAll(linkList);
      }
      return validLinks;
    }

    return new ArrayList<>(0);
  }

  /**
   * Loads the entities by the given entity ids.
   *
   * @param map
   * @param ids
   * @return
   */
  private List<Object> loadEntitiesByIds(DbObjectMap map, Collection<Id> ids)
  {
    if(ids != null && ids.size() > 0)
    {
      DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
      // The id list is split so no IN clause exceeds the database's parameter limit, e.g. 2500 ids
      // with a limit of 1000 become three queries of 1000, 1000 and 500.
      int batchSize = dml.getDefaultInExpressionParameterLimit();

      List<Object> results = new ArrayList<>();
      List<List<Id>> subLists = CollectionUtils.splitListIntoGroups((ids instanceof List) ? (List<Id>) ids : new ArrayList<>(
          ids), batchSize);

      for(List<Id> subList : subLists)
      {
        SimpleSelectQuery query = new SimpleSelectQuery(map);
        Criteria criteria = query.getCriteria();
        CriterionBuilder builder = criteria.createBuilder();
        criteria.add(builder.in("id", subList.toArray()));
        query.addOrderBy("id");
        getDAOSupport().execute(query);

        results.addAll(query.getResults());
      }

      return results;
    }
    return new ArrayList<>();
  }

  /**
   * Deletes all of the {@link CSResourceLink} objects associated with a parent id and resource id.
   */
  public void deleteByParentIdAndResourceId(Id parentId, String resourceId, int resourceVersion)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    // Every filter is optional, so with an invalid parentId, empty resourceId and version of zero
    // or less this deletes every link in the table.
    if(Id.isValidPkId(parentId))
    {
      query.addWhere("parentId", parentId);
    }

    if(StringUtil.notEmpty(resourceId))
    {
      query.addWhere("resourceId", resourceId);
    }

    // Unlike the loaders, a version of zero or less does not mean null version here; it removes
    // all versions.
    if(resourceVersion > 0)
    {
      query.addWhere("version", resourceVersion);
    }

    getDAOSupport().delete(query);
  }

  /**
   * Deletes all of the {@link CSResourceLink} objects associated with a given course.
   *
   * @param courseId
   */
  public void deleteByCourseId(Id courseId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    // No validity check on courseId before deleting.
    query.addWhere("courseId", courseId);
    getDAOSupport().delete(query);
  }

  /**
   * Deletes all of the {@link CSResourceLink} objects associated with both a course and a parent.
   *
   * @param courseId
   * @param parentId
   */
  public void deleteByCourseIdAndParentId(Id courseId, Id parentId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    // Both ids must be valid, otherwise nothing is deleted, rather than widening the delete.
    if(Id.isValidPkId(courseId) && Id.isValidPkId(parentId))
    {
      query.addWhere("courseId", courseId);
      query.addWhere("parentId", parentId);
      getDAOSupport().delete(query);
    }
  }

  /**
   * Deletes all of the {@link CSResourceLink} objects associated with a given parent
   *
   * @param parentId
   */
  public void deleteByParentId(Id parentId)
  {
    // Skips the delete entirely for an invalid parent id so it cannot fall back to an unfiltered
    // delete.
    if(Id.isValidPkId(parentId))
    {
      SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
      query.addWhere("parentId", parentId);
      getDAOSupport().delete(query);
    }
  }
}
