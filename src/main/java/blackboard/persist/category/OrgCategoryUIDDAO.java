/*
 * Reads and deletes OrgCategoryUID records by their organization category membership id, using
 * queries built from the mapping held by the inherited DAO support.
 */
package blackboard.persist.category;

import blackboard.data.category.OrgCategoryUID;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

public class OrgCategoryUIDDAO extends SimpleDAO<OrgCategoryUID>
{
  public OrgCategoryUIDDAO()
  {
    super(OrgCategoryUID.class);
  }

  public void deleteByOrgCategoryMembershipId(Id orgCatMemId)
  {
    DeleteQuery del = new DeleteQuery(getDAOSupport().getMap());
    // Matches on orgCategoryMembershipId, so every record tied to that membership is removed.
    del.getCriteria().add(del.getCriteria().equal("orgCategoryMembershipId", orgCatMemId));
    getDAOSupport().delete(del);
  }

  public OrgCategoryUID loadByOrgCategoryMembershipId(Id orgCatMemId) throws Exception
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "cccuid");
    // The select uses the alias "cccuid" and yields a single OrgCategoryUID.
    query.addWhere("orgCategoryMembershipId", orgCatMemId);
    return getDAOSupport().load(query);
  }
  
}
