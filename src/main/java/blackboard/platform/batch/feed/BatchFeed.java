/*
 * Declares the operations of a batch feed: reading rows, building a target object, applying a
 * row's values to it and checking its required fields, plus the current line number and the entity
 * helper in use.
 */
package blackboard.platform.batch.feed;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.batch.BatchException;
import blackboard.platform.batch.helper.EntityHelper;

public interface BatchFeed
{
  int getCurrentLineNumber();

  DataRow getNextRow() throws BatchException;

  EntityHelper getHelper();

  Object buildNewTargetInstance() throws IllegalAccessException, InstantiationException;

  void applyRow(DataRow row, Object target) throws PersistenceException, ValidationException;

  void validateRequiredFields(Object target) throws ValidationException;
}
