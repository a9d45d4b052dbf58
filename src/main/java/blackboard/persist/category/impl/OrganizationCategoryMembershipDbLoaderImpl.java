/*
 * Loads organization category memberships through NewBaseDbLoader. Each lookup builds one query on
 * OrganizationCategoryMembershipDbMap: by id, by organization id, by a course and category pair,
 * or by batch UID. The batch UID lookup also joins the annotation-mapped OrgCategoryUID table. The
 * overloads without a connection pass null to the overload that takes one. Nothing here is cached.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.category.OrgCategoryUID;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.OrganizationCategoryMembershipDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.List;

public class OrganizationCategoryMembershipDbLoaderImpl extends NewBaseDbLoader<BbOrganizationCategoryMembership>
    implements OrganizationCategoryMembershipDbLoader
{
  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.category.OrganizationCategoryMembershipDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public BbOrganizationCategoryMembership loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }
  
  public BbOrganizationCategoryMembership loadById(Id id, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OrganizationCategoryMembershipDbMap.MAP);
    query.addWhere("id", id);
    
    return super.loadObject(query, con);
  }
  
  /**
   * loadByOrganizationId
   * 
   * @see blackboard.persist.category.OrganizationCategoryMembershipDbLoader#loadByOrganizationId(blackboard.persist.Id)
   */
  @Override
  public List<BbOrganizationCategoryMembership> loadByOrganizationId(Id crsId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByOrganizationId(crsId, null);
  }
  
  public List<BbOrganizationCategoryMembership> loadByOrganizationId(Id orgId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OrganizationCategoryMembershipDbMap.MAP);
    // The organization id is matched against the map's CourseId property, and every matching
    // membership is returned.
    query.addWhere("CourseId", orgId);
    return super.loadList(query, con);
  }
  
  /**
   * loadByCourseAndCategory
   * 
   * @see blackboard.persist.category.OrganizationCategoryMembershipDbLoader#loadByCourseAndCategory(blackboard.persist.Id,
   *      blackboard.persist.Id)
   */
  @Override
  public BbOrganizationCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseAndCategory(courseId, categoryId, null);
  }
  
  public BbOrganizationCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId, Connection conn)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OrganizationCategoryMembershipDbMap.MAP);
    // Both conditions must hold, so only the membership that links this course to this category is
    // loaded.
    query.addWhere("CourseId", courseId);
    query.addWhere("CategoryId", categoryId);
    
    return super.loadObject(query, conn);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.category.OrganizationCategoryMembershipDbLoader#loadByBatchUID(java.lang.String,
   *      java.sql.Connection)
   */
  @Override
  public BbOrganizationCategoryMembership loadByBatchUID(String batchUID, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // The membership table gets alias "m", and setSingleObject marks the query as expecting one
    // result. The inner join below means a membership with no matching UID row cannot be found by
    // batch UID.
    SimpleJoinQuery query = new SimpleJoinQuery(OrganizationCategoryMembershipDbMap.MAP, "m");
    query.setSingleObject(true);

    // join with org category membership UID map
    query.addJoin(SimpleJoinQuery.JoinType.Inner, 
                  AnnotationMappingFactory.getMap(OrgCategoryUID.class),
                  "ocmuid", 
                  "orgCategoryMembershipId", "id", false);

    // match on the batch UID of the joined UID row
    Criteria c = query.getCriteria();
    // The builder alias "ocmuid" must match the alias given to addJoin, so the condition applies
    // to the joined UID row and not to the membership.
    c.add(c.createBuilder("ocmuid").equal("batchUID", batchUID));
    
    return super.loadObject(query, con);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.category.OrganizationCategoryMembershipDbLoader#loadByBatchUID(java.lang.String)
   */
  @Override
  public BbOrganizationCategoryMembership loadByBatchUID(String batchUID) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByBatchUID(batchUID, null);
  }
}
