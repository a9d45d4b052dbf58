/*
 * Extends the outcome definition loader with lookups of a course's outcome definitions filtered by
 * a content handler string, offered with and without a caller-supplied JDBC connection.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

@Deprecated
public abstract interface OutcomeDefinitionDbLoaderEx extends OutcomeDefinitionDbLoader
{
  /**
   * Hides the inherited Default field; it uses the parent's TYPE key but is typed to this
   * interface, so callers can reach the content-handler lookups.
   */
  public static final DbLoaderFactory<OutcomeDefinitionDbLoaderEx> Default = DbLoaderFactory.newInstance(OutcomeDefinitionDbLoaderEx.class, TYPE);

  public abstract List<OutcomeDefinition> loadByCourseIdAndContentHandler(Id courseId, String contentHandler, Connection connection)
          throws KeyNotFoundException, PersistenceException;

  public abstract List<OutcomeDefinition> loadByCourseIdAndContentHandler(Id courseId, String contentHandler)
          throws KeyNotFoundException, PersistenceException;
}
