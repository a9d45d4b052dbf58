package blackboard.persist.course.impl;

import blackboard.data.course.GroupCode;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;

public class GroupCodeDAO extends SimpleDAO<GroupCode> {
  public GroupCodeDAO() {
    super(GroupCode.class, "groupCode");
  }

  /**
   * Loads the GroupCode with the specified batchUID in the given course.
   * 
   * @param batchUID
   *    The batchUID to match
   */
  public GroupCode loadByBatchUIDAndCourseId(String batchUID, Id courseId)
      throws KeyNotFoundException, PersistenceException {
    // An empty batchUID is rejected like null, so a blank value never becomes a where clause that
    // could match unrelated rows.
    if (batchUID == null || batchUID.equals("")) {
      throw new PersistenceException("batchUID was null or not set");
    }
    // Both conditions are added to one query, so a row must match the batchUID and the course
    // together.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("batchUID", batchUID);
    query.addWhere("courseId", courseId);
    GroupCode gc = getDAOSupport().load(query);
    return gc;
  }

  /**
   * Loads the GroupCode with the specified group ID/course ID combo.
   * 
   * @param groupId
   *    The groupId to match
   */
  public GroupCode loadByGroupAndCourseId(Id groupId, Id courseId)
      throws KeyNotFoundException, PersistenceException {
    // Each Id is checked separately, so the exception message names which one was missing.
    if (groupId == null) {
      throw new PersistenceException("groupId was not set");
    }
    if (courseId == null) {
      throw new PersistenceException("courseId was not set");
    }
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("groupId", groupId);
    query.addWhere("courseId", courseId);
    GroupCode gc = getDAOSupport().load(query);
    return gc;
  }

  /**
   * Loads the GroupCode with the specified groupId
   * 
   * @param groupId
   *    The groupId to match
   */
  public GroupCode loadByGroupId(Id groupId)
      throws KeyNotFoundException, PersistenceException {
    if (groupId == null) {
      throw new PersistenceException("groupId was not set");
    }
    // Only the group is matched here, with no course filter.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("groupId", groupId);
    // The load is left to throw KeyNotFoundException when no row matches; this method does not
    // return null for that case.
    GroupCode gc = getDAOSupport().load(query);
    return gc;
  }

}
