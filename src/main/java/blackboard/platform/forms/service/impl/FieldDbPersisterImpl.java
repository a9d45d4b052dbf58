/*
 * Persists and deletes Field rows through the base persister, using FieldDbMap.MAP for both. Each
 * overload without a connection passes null to its connection-taking overload, so that overload is
 * the single place the work is done.
 */
package blackboard.platform.forms.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.service.FieldDbPersister;

import java.sql.Connection;

/**
 * Implements the {@link FieldDbPersister} interface.
 */
public class FieldDbPersisterImpl extends NewBaseDbPersister<Field> implements FieldDbPersister
{
  public FieldDbPersisterImpl()
  {
    super(false);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // Builds a delete keyed on the MAP property named id, which maps to the pk1 column.
    runQuery(new DeleteByIdQuery(FieldDbMap.MAP, "id", id), con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void persist(Field field, Connection con)
      throws ValidationException, PersistenceException
  {
    doPersist(FieldDbMap.MAP, field, con);
  }

  @Override
  public void persist(Field field) throws ValidationException, PersistenceException
  {
    persist(field, null);
  }
}
