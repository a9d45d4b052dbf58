/*
 * Adapts GroupDAO, whose failures are unchecked, to the checked Persister contract. Each write
 * calls the DAO and converts any PersistenceRuntimeException into a declared checked exception.
 * The Connection argument is not handed to GroupDAO.
 */
package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.GroupDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;

/**
 * Writes go through GroupDAO.
 */
public class GroupDbPersisterImpl extends NewBaseDbPersister<Group> implements GroupDbPersister
{
  @Override
  public void persist(Group obj) throws ValidationException, PersistenceException
  {
    persist(obj, null);
  }

  @Override
  public void persist(Group obj, Connection con) throws ValidationException, PersistenceException
  {
    try
    {
      GroupDAO.get().persist(obj);
    }
    catch (PersistenceRuntimeException pre)
    {
      // Saving can also fail validation, so this conversion may throw a ValidationException as
      // well as a PersistenceException.
      pre.convertToCheckedPEorVE();
    }
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      GroupDAO.get().deleteById(id);
    }
    catch (PersistenceRuntimeException pre)
    {
      // deleteById declares no ValidationException, so only the PersistenceException conversion is
      // used here.
      pre.convertToCheckedPE();
    }
  }
}
