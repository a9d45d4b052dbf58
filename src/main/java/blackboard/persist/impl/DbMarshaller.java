package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * Binds the mapped fields of an object into a statement's parameters.
 */
public interface DbMarshaller
{
  /** Whether the object is being inserted or updated (which decides the mappings that are bound). */
  enum Type
  {
    Insert, Update
  }

  /**
   * Sets the statement that later marshall calls bind into, so call it before marshall.
   */
  void init( Container container, PreparedStatement stmt );

  /**
   * @param paramMap the parameter position of each column
   */
  void marshall( Object target, Map<String, Integer> paramMap, Type type ) throws PersistenceException, SQLException;
}
