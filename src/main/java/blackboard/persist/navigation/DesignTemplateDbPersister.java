/*
 * Persister contract with one save operation for DesignTemplate, with and without a Connection.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.navigation.impl.DesignTemplateDbPersisterImpl}.
 */
public interface DesignTemplateDbPersister extends Persister
{
  /**
   * Registration name of the persister; no factory field here uses it.
   */
  public static final String TYPE = "DesignTemplateDbPersister";

  public void persist(DesignTemplate designCourseProperties) throws ValidationException, PersistenceException;

  /**
   * Connection form of persist, for a write on a connection the caller already holds.
   */
  public void persist(DesignTemplate designCourseProperties, Connection conn) throws ValidationException, PersistenceException;
}
