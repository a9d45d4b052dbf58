/*
 * Reading and writing both fetch the current custom definitions of courses and rebuild the column
 * mapping on every call, so the set of columns always follows the definitions known at that
 * moment. Reading runs a second query for each course on the connection of the result set being
 * unmarshalled. Writing deletes the course's row and inserts it again on the caller's connection.
 * When no definitions exist, both methods return at once and never touch the table.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.mapping.AttributeDefinitionMappingStrategy;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.UnmarshallingPostProcessing;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Custom attribute values of courses, kept in course_main_ext (the course's key in course_main_pk1, one column per
 * custom attribute definition of courses): read into each course CourseDbMap unmarshalls, and written by
 * {@link #persist} when a course is saved, through the mappings AttributeDefinitionMappingStrategy builds for the
 * definitions.
 */
public class CourseExtensionPostProcessing implements UnmarshallingPostProcessing
{
  private static final String TABLE = "course_main_ext";
  private static final String KEY = "course_main_pk1";

  @Override
  public void unmarshallingPostProcessing(Object obj, Container container, ResultSet rst) throws SQLException,
      PersistenceException
  {
    Course course = (Course) obj;
    Set<PropertyAttributeDefinition> definitions = getDefinitions();
    // With no definitions there are no extension columns to read. An id that is not a valid
    // primary key cannot match a row of the table.
    if (definitions.isEmpty() || !Id.isValidPkId(course.getId()))
    {
      return;
    }
    DbObjectMap map = buildMap(definitions);
    // The columns are named: a pooled statement of "SELECT *" fails once a new attribute adds a column.
    StringBuilder columns = new StringBuilder(KEY);
    for (PropertyAttributeDefinition definition : definitions)
    {
      for (String column : map.getMapping(definition.getName()).getColumns())
      {
        columns.append(", ").append(column);
      }
    }
    // The connection of the statement that produced rst is reused, so the lookup runs on the same
    // connection as the course query.
    PreparedStatement stmt = rst.getStatement().getConnection().prepareStatement(
        "SELECT " + columns + " FROM " + TABLE + " WHERE " + KEY + " = ?");
    try
    {
      Bb5Util.setId(stmt, 1, course.getId());
      ResultSet ext = stmt.executeQuery();
      // With no extension row, the course's custom attributes are left as they were.
      if (ext.next())
      {
        for (PropertyAttributeDefinition definition : definitions)
        {
          definition.setValue(course, map.getMapping(definition.getName()).unmarshall(container, ext, ""));
        }
      }
    }
    finally
    {
      // The statement is closed even when the query or an unmarshall throws.
      DbUtil.close(stmt);
    }
  }

  /**
   * Replaces the course's row of course_main_ext with the values of its writable custom attributes.
   */
  public static void persist(Course course, Container container, Connection con) throws PersistenceException
  {
    Set<PropertyAttributeDefinition> definitions = getDefinitions();
    // With no definitions, the table is left alone: nothing is deleted and nothing is inserted.
    if (definitions.isEmpty())
    {
      return;
    }
    DbObjectMap map = buildMap(definitions);
    // Deleting and then inserting replaces the row whether or not one existed, so no separate
    // update path is needed. Both statements run on con.
    new JdbcQueryHelper(con, "DELETE FROM " + TABLE + " WHERE " + KEY + " = ?").setId(1, course.getId()).executeUpdate();

    StringBuilder columns = new StringBuilder(KEY);
    StringBuilder values = new StringBuilder("?");
    for (PropertyAttributeDefinition definition : definitions)
    {
      Mapping mapping = map.getMapping(definition.getName());
      // A mapping whose insert use is NONE adds no columns, and the binding loop below skips it
      // the same way, so the placeholders and the bind positions stay in step.
      for (String column : mapping.getInsertUse() == Mapping.Use.NONE ? new String[0] : mapping.getColumns())
      {
        columns.append(", ").append(column);
        values.append(", ?");
      }
    }
    JdbcQueryHelper insert = new JdbcQueryHelper(con, "INSERT INTO " + TABLE + " (" + columns + ") VALUES (" + values + ")");
    insert.setId(1, course.getId());
    // Placeholder 1 holds the course key, so attribute values start at position 2. Each marshall
    // returns how many placeholders it filled; for example, a mapping of two columns moves pos
    // from 2 to 4.
    int pos = 2;
    try
    {
      for (PropertyAttributeDefinition definition : definitions)
      {
        Mapping mapping = map.getMapping(definition.getName());
        if (mapping.getInsertUse() != Mapping.Use.NONE)
        {
          pos += mapping.marshall(container, insert.getStatement(), pos, definition.getValue(course));
        }
      }
    }
    catch (SQLException e)
    {
      // If binding fails, the insert statement is closed and the error is rethrown as
      // PersistenceException. By that point the delete above has already run.
      insert.close();
      throw new PersistenceException(e);
    }
    insert.executeUpdate();
  }

  private static Set<PropertyAttributeDefinition> getDefinitions()
  {
    // This set of course definitions decides which columns both reading and writing touch.
    return AttributeDefinitionManagerFactory.getInstance().getCustomDefinitions(Course.DATA_TYPE);
  }

  private static DbObjectMap buildMap(Set<PropertyAttributeDefinition> definitions)
  {
    // Maps each definition onto columns of course_main_ext, starting from a Course map on that
    // table.
    return new AttributeDefinitionMappingStrategy(definitions).buildMapping(new DbBbObjectMap(Course.class, TABLE));
  }
}
