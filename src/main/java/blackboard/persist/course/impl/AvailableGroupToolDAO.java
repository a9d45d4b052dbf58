/*
 * Reads and deletes the tools a group has enabled, which are rows of group_application keyed by
 * group and application. Lookups build a SimpleSelectQuery on the DAO's mapping, while deletes run
 * plain SQL through JdbcQueryHelper. isAvailableToGroup rests on loadByGroupIdAndApplication,
 * which turns a missing row into null.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.AvailableGroupTool;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public final class AvailableGroupToolDAO extends SimpleDAO<AvailableGroupTool>
{
  private AvailableGroupToolDAO()
  {
    super(AvailableGroupTool.class);
  }

  /**
   * Each call returns a new instance; CourseThemeDAO, by contrast, shares one.
   */
  public static AvailableGroupToolDAO get()
  {
    return new AvailableGroupToolDAO();
  }

  public List<AvailableGroupTool> loadByGroupId(Id groupId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    // The where clauses name mapping fields rather than table columns.
    q.addWhere("groupId", groupId);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return the tool, or null when the group does not have it
   */
  public AvailableGroupTool loadByGroupIdAndApplication(Id groupId, String application)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupId", groupId);
    q.addWhere("applicationHandle", application);
    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      // A missing row is the normal answer of "not enabled", so the exception becomes null, which
      // isAvailableToGroup then reads as false.
      return null;
    }
  }

  public boolean isAvailableToGroup(Id groupId, String application)
  {
    return loadByGroupIdAndApplication(groupId, application) != null;
  }

  public void deleteByGroupId(Id groupId)
  {
    // Removes every tool row of the group in one statement.
    JdbcQueryHelper delete = new JdbcQueryHelper("delete from group_application where groups_pk1 = ?");
    delete.setId(1, groupId);
    delete.executeUpdate();
  }

  public void deleteByGroupIdAndApplication(Id groupId, String application)
  {
    // Both keys are matched, so the group's other tools are kept.
    JdbcQueryHelper delete = new JdbcQueryHelper("delete from group_application where groups_pk1 = ? and application = ?");
    delete.setId(1, groupId);
    delete.setString(2, application);
    delete.executeUpdate();
  }
}
