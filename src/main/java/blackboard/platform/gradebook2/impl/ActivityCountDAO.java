/*
 * Loads the interactive activity counts of a course in two steps. First it gets the course's
 * column definitions through ActivityCountColumnDefDAO, then it loads every count whose colDefId
 * is among their ids.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.ActivityCount;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DAO for the interactive activity counts of attempts and group attempts.
 */
public class ActivityCountDAO extends SimpleDAO<ActivityCount>
{
  public static ActivityCountDAO get()
  {
    return new ActivityCountDAO();
  }

  private ActivityCountDAO()
  {
    super(ActivityCount.class);
  }

  /**
   * Counts of every activity count definition of the course's columns.
   */
  public List<ActivityCount> loadByCourseId(Id courseId)
  {
    List<Id> colDefIds = new ArrayList<Id>();
    for (ActivityCountColumnDef colDef : ActivityCountColumnDefDAO.get().loadByCourseId(courseId))
    {
      colDefIds.add(colDef.getId());
    }
    // A course with no definitions gets an immutable empty list, and the IN query is never run.
    if (colDefIds.isEmpty())
    {
      return Collections.emptyList();
    }
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();
    c.add(c.createBuilder().in("colDefId", colDefIds.toArray()));
    return getDAOSupport().loadList(q);
  }
}
