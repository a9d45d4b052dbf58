package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;

import java.util.Collection;

/**
 * Singleton wrapper around the external attendance queries for a gradable item.
 */
public class GradeAttendanceDAO
{
  private static final GradeAttendanceDAO INSTANCE = new GradeAttendanceDAO();
  public static final GradeAttendanceDAO get()
  {
    return INSTANCE;
  }

  /**
   * Mark everyone with a grade record or score pending as attended
   */
  public void addAllAsAttendee(Id gradableItemId, Id groupId) throws PersistenceException
  {
    //remove all exclusions so addAllAsAttendee will work
    ExternalModificationQuery removeExclusionQuery = ExternalQueryFactory.getInstance().loadModify("gradebook2/gradebook/gradebook.removeExclusion");
    removeExclusionQuery.setValue("item_id", gradableItemId);
    removeExclusionQuery.setValue("group_id", groupId);
    removeExclusionQuery.run();

    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("gradebook2/gradebook_db_specific/gradebook.addAllAsAttendee");
    query.setValue("item_id", gradableItemId);
    query.setValue("group_id", groupId);
    query.run();
  }

  /**
   * Exclude from grade calculation those who did not have a grade pending and are not from the group.
   * Mark everyone with a grade or point pending as attended.
   * @throws PersistenceException
   */
  public void syncAttendanceWithGroup(Id gradableItemId, Id groupId) throws PersistenceException
  {
    // Exclusion must run before marking attendees, since marking removes exclusions for the
    // group's members.
    excludeNullGradeNotFromGroup(gradableItemId, groupId);
    addAllAsAttendee(gradableItemId, groupId);
  }

  /**
   * Exclude from grade calculation those who did not have a grade pending and are not from any of the given groups.
   * Mark everyone with a grade or point pending as attended.
   * @throws PersistenceException
   */
  public void syncAttendanceWithGroups(Id gradableItemId, Collection<Id> groupIds) throws PersistenceException
  {
    // Null grades are excluded once for the whole item, then each valid group's members are
    // marked; invalid group Ids are skipped.
    excludeNullGrades(gradableItemId);
    for (Id groupId : groupIds)
    {
      if (Id.isValid(groupId))
        addAllAsAttendee(gradableItemId, groupId);
    }
  }

  /**
   * Exclude from grade calculation those who did not have a grade pending and are not from the group, if provided.
   */
  private void excludeNullGradeNotFromGroup(Id gradableItemId, Id groupId)
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("gradebook2/gradebook/gradebook.excludeNullGradeNotFromGroup");
    query.setValue("item_id", gradableItemId);
    // Without a valid group the query runs in its no-group form and excludes every null grade of
    // the item.
    if (Id.isValid(groupId))
    {
      query.setValue("group_id", groupId);
      query.setVariable("singleGroup", true);
    }
    else
    {
      query.setVariable("singleGroup", false);
    }
    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // Rethrown unchecked so callers such as excludeNullGrades need not declare
      // PersistenceException.
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Exclude from grade calculation those who did not have a grade pending.
   */
  public void excludeNullGrades(Id gradableItemId)
  {
    excludeNullGradeNotFromGroup(gradableItemId, null);
  }

  /**
   * Clears the exclusion flag of every grade of the item
   */
  public void clearAllExclusion(Id gradableItemId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_grade set excluded_ind='N' where gradebook_main_pk1=?");
    query.setId(1, gradableItemId).executeUpdate();
  }
}
