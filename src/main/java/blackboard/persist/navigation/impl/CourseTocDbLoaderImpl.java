/*
 * Loads course table-of-contents entries (CourseToc) from the database by row id, content id,
 * course id, label, internal handle or entry-point flag. Each short overload passes a null
 * Connection to its Connection overload. That overload builds a SimpleSelectQuery on
 * CourseTocDbMap.MAP and hands it to the inherited loadObject for one entry or loadList for
 * several. loadAvailableByCourseId is the exception: it first tries a grade refresh for the user's
 * course membership, then runs a named external query and adds two per-user flags to each row from
 * extra result columns.
 */
package blackboard.persist.navigation.impl;

import blackboard.base.BbList;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseToc;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Queries;
import blackboard.persist.content.avlrule.AvailabilityRuleCalculatedGradeHelper;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.TypedRowHandler;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.navigation.CourseTocDbLoader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class CourseTocDbLoaderImpl extends NewBaseDbLoader<CourseToc> implements CourseTocDbLoader
{
  /**
   * Key of the named query run by loadAvailableByCourseId; Queries.createSelect resolves it and
   * pairs it with CourseTocDbMap.MAP for unmarshalling.
   */
  private static final String GET_BY_COURSE_ID_QUERY = "coursetoc/coursetoc_db_specific/coursetoc.get_by_course_id";

  public final CourseToc loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public final CourseToc loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    // "id" is the property name from CourseTocDbMap, which maps it to the pk1 column.
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public final CourseToc loadByContentId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByContentId(id, null);
  }

  public final CourseToc loadByContentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    // "ContentId" maps to the course_contents_pk1 column, so this finds the entry that links to
    // the given content.
    query.addWhere("ContentId", id);
    return super.loadObject(query, con);
  }

  public final BbList<CourseToc> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }

  public final BbList<CourseToc> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Sorted by the Position property, so the list follows the stored menu order.
    query.addOrderBy("Position");
    return super.loadList(query, con);
  }

  public final List<CourseToc> loadAvailableByCourseId(Id courseId, Id userId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // If the user has no membership in the course, the KeyNotFoundException is caught and the
    // grade refresh is skipped, but the entries are still loaded below.
    CourseMembership cm = null;
    try
    {
      cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
      AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeeded(cm.getId(), courseId);
    }
    catch(KeyNotFoundException e)
    {
      cm = null;
    }

    // The named query takes course_id and user_id. Besides the mapped columns, its rows carry
    // content_available and content_empty, which the row handler reads.
    TypedExternalSelectQuery<CourseToc> query =
        Queries.createSelect(GET_BY_COURSE_ID_QUERY, CourseTocDbMap.MAP);
    query.setValue("course_id", courseId);
    query.setValue("user_id", userId);
    query.setRowHandler(new TypedRowHandler<CourseToc>()
                        {
              // Mapped columns are unmarshalled first through the query's own unmarshaller; the
              // two extra columns are then read from the same row.
              public CourseToc processRow(SelectQuery innerQuery, ResultSet rst)
                  throws SQLException, PersistenceException
              {
                ExternalSelectQuery extQuery = (ExternalSelectQuery)innerQuery;
                CourseToc toc = (CourseToc)extQuery.getUnmarshaller().unmarshall();
                // Only the character 'Y' marks the content as available; any other character
                // leaves it unavailable.
                toc.setContentAvailable(DbUtil.getChar(rst, "content_available") == 'Y');
                // A value of 0 sets contentEmpty to true; any other value, for example 3, sets it
                // to false.
                toc.setContentEmpty(DbUtil.getLong(rst, "content_empty") == 0L);
                return toc;
              }
 
                        }
    );
    return super.loadList(query, con);
  }

  public List<CourseToc> loadByCourseIdAndInternalHandle(Id courseId, String internalHandle)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndInternalHandle(courseId, internalHandle, null);
  }

  public List<CourseToc> loadByCourseIdAndInternalHandle(Id courseId, String internalHandle, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Both conditions apply together; more than one entry can share a handle, so a list is
    // returned.
    query.addWhere("InternalHandle", internalHandle);
    return super.loadList(query, con);
  }

  public CourseToc loadByCourseIdAndLabel(Id courseId, String strLabel) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCourseIdAndLabel(courseId, strLabel, null);
  }

  public CourseToc loadByCourseIdAndLabel(Id courseId, String strLabel, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Label and course together are expected to select one entry, since loadObject returns a
    // single object.
    query.addWhere("Label", strLabel);
    return super.loadObject(query, con);
  }

  public CourseToc loadEntryPointByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadEntryPointByCourseId(courseId, null);
  }

  public CourseToc loadEntryPointByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Several entries may carry the entry-point flag, so rows are sorted by Position; the boolean
    // argument sets the sort direction as SimpleSelectQuery defines it.
    query.addWhere("IsEntryPoint", Boolean.TRUE);
    query.addOrderBy("Position", true);
    return super.loadObject(query, con);
  }
}
