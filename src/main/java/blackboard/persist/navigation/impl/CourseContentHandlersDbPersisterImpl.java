/*
 * Writes, deletes and bulk-populates course_content_handlers rows. persist and the two delete
 * methods go through the shared map from CourseContentHandlersMappingFactory, deleting either by
 * row id or by course id. populateCourseContentHandlers instead calls the stored procedure
 * pop_course_content_handler, passing the course id and the node id that ToolSettingsUtil gives
 * for the course. The overloads without a connection pass null to the base persister.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseContentHandler;
import blackboard.data.navigation.ToolSettingsUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.navigation.CourseContentHandlersDbPersister;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class CourseContentHandlersDbPersisterImpl extends NewBaseDbPersister<CourseContentHandler> implements CourseContentHandlersDbPersister
{

  @Override
  public void persist(CourseContentHandler handler) throws ValidationException, PersistenceException
  {
    persist(handler, null);
  }

  @Override
  public void persist(CourseContentHandler handler, Connection con) throws ValidationException, PersistenceException
  {
    // doPersist relies on the map, where pk1 is output-only, so the key is not written as an
    // input.
    super.doPersist(CourseContentHandlersMappingFactory.getMap(), handler, con);
  }
  
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteByIdQuery query = new DeleteByIdQuery(CourseContentHandlersMappingFactory.getMap(), "id", id);
    super.runQuery(query, con);
  }

  @Override
  public void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Uses the courseId property as the key column, so one call removes every row of the course
    // rather than a single row.
    DeleteByIdQuery query = new DeleteByIdQuery(CourseContentHandlersMappingFactory.getMap(), "courseId", courseId);
    super.runQuery(query, con);
  }

  @Override
  public void populateCourseContentHandlers(Course course) throws PersistenceException
  {
    // The node id comes from ToolSettingsUtil for this course with Boolean.FALSE as the second
    // argument, and the procedure gets both ids.
    PopulateCourseContentHandlersQuery query = new PopulateCourseContentHandlersQuery(course.getId(), 
                                                                                      ToolSettingsUtil.getPrimaryNodeId(course, Boolean.FALSE));
    query.run();
  }
  
  
  /**
   * Holds the two ids between construction and marshallParams, which binds them when the procedure
   * is called.
   */
  private static class PopulateCourseContentHandlersQuery extends StoredProcedureQuery 
  {
    private final Id _courseId;
    private final Id _nodeId;

    public PopulateCourseContentHandlersQuery(Id courseId, Id nodeId)
    {
      super("pop_course_content_handler");
      // Parameters are registered by name here, and marshallParams finds their positions by the
      // same names, so the strings must match.
      addInputParameter("p_crsmain_pk1");
      addInputParameter("p_node_id");
      _courseId = courseId;
      _nodeId = nodeId;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Bb5Util binds each Id at the position registered for its parameter name.
      Bb5Util.setId(stmt, getColumnPosition("p_crsmain_pk1"), _courseId);
      Bb5Util.setId(stmt, getColumnPosition("p_node_id"), _nodeId);
    }
    
  }

}
