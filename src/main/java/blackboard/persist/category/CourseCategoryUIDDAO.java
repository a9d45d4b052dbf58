/*
 * Reads and deletes CourseCategoryUID records by their course category membership id, building
 * each query from the mapping held by the inherited DAO support.
 */
package blackboard.persist.category;

import blackboard.data.category.CourseCategoryUID;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

public class CourseCategoryUIDDAO extends SimpleDAO<CourseCategoryUID>
{
  public CourseCategoryUIDDAO()
  {
    super(CourseCategoryUID.class);
  }

  public void deleteByCourseCatMembershipId(Id courseCatMemId)
  {
    DeleteQuery del = new DeleteQuery(getDAOSupport().getMap());
    // Deletes every row whose courseCategoryMembershipId equals the given id, however many there
    // are.
    del.getCriteria().add(del.getCriteria().equal("courseCategoryMembershipId", courseCatMemId));
    getDAOSupport().delete(del);
  }

  public CourseCategoryUID loadByCourseCatMembershipId(Id courseCatMemId) throws Exception
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "gccuid");
    // Filters on the same mapped property, and load returns one CourseCategoryUID.
    query.addWhere("courseCategoryMembershipId", courseCatMemId);
    return getDAOSupport().load(query);
  }

}
