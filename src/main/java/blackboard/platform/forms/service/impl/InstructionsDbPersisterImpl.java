/*
 * Saves and deletes Instructions rows through InstructionsDbMap.MAP. Each overload without a
 * connection passes null to its connection-taking overload. FormUtil instead passes its own
 * transaction connection, so that saving and deleting form children all run in one transaction.
 */
package blackboard.platform.forms.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.forms.Instructions;
import blackboard.platform.forms.service.InstructionsDbPersister;

import java.sql.Connection;

/**
 * Implements the Instructions database object persister. 
 * All method calls will implicitly create a transaction, or join 
 * an existing transaction.
 */
public class InstructionsDbPersisterImpl extends NewBaseDbPersister<Instructions> implements
    InstructionsDbPersister
{
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletes by the map's id property, which is bound to pk1. FormUtil calls this for each
    // Instructions element of a step before it deletes the step itself.
    runQuery(new DeleteByIdQuery(InstructionsDbMap.MAP, "id", id), con);
  }

  public InstructionsDbPersisterImpl()
  {
    super(false);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void persist(Instructions instructions, Connection con) throws ValidationException, PersistenceException
  {
    doPersist(InstructionsDbMap.MAP, instructions, con);
  }

  @Override
  public void persist(Instructions instructions) throws ValidationException, PersistenceException
  {
    persist(instructions, null);
  }

}
