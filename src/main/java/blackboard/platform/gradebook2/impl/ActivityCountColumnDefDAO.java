/*
 * Looks up the activity count definitions attached to gradebook columns: by column, by column and
 * activity type, or by course. Each lookup builds a query over the definition table's mapping and
 * hands it to the DAO support. The course lookup also joins the gradable item table so that it can
 * filter on the item's course.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Reference;

import java.util.List;

/**
 * DAO for the interactive activity count definitions of gradebook columns.
 */
public class ActivityCountColumnDefDAO extends SimpleDAO<ActivityCountColumnDef>
{
  /**
   * Returns a new DAO on every call; no instance is shared between callers.
   */
  public static ActivityCountColumnDefDAO get()
  {
    return new ActivityCountColumnDefDAO();
  }

  private ActivityCountColumnDefDAO()
  {
    super(ActivityCountColumnDef.class);
  }

  public List<ActivityCountColumnDef> loadByGradableItemId(Id gradableItemId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradableItemId);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return the definition, or null when the column has none for this activity type
   */
  public ActivityCountColumnDef loadByGradableItemIdAndActivityType(Id gradableItemId, String activityType)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradableItemId);
    q.addWhere("activityType", activityType);
    // A missing row surfaces from load as KeyNotFoundException, which is turned into the null this
    // method documents.
    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Definitions of every column of the course.
   */
  public List<ActivityCountColumnDef> loadByCourseId(Id courseId)
  {
    // "cd" is the alias of the definition table and "gm" the alias of the joined gradable item
    // table.
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "cd");
    SimpleJoinQuery.Join itemJoin = q.addJoin(SimpleJoinQuery.JoinType.Inner,
                                              AnnotationMappingFactory.getMap(GradableItem.class), "gm", false);
    Criteria crit = itemJoin.getCriteria();
    CriterionBuilder builder = crit.createBuilder();
    // Links each definition to its gradable item through gradableItemId and the item's id; the
    // next criterion keeps only items of the given course.
    crit.add(builder.equal("gradableItemId", new Reference("id")));
    crit.add(builder.equal("courseId", courseId));
    q.setSingleObject(true);
    return getDAOSupport().loadList(q);
  }
}
