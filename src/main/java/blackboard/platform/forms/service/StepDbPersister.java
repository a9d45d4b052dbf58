/*
 * Declares saving a step and deleting a step by id, each with and without a caller's connection.
 * StepDbPersisterImpl turns each variant without a connection into a call that passes null as the
 * connection.
 */
package blackboard.platform.forms.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.forms.Step;

import java.sql.Connection;

/**
 * DAO for saving and deleting the steps of forms.
 */
public interface StepDbPersister extends Persister
{
  String TYPE = "StepDbPersister";

  DbPersisterFactory<StepDbPersister> Default = DbPersisterFactory.newInstance(StepDbPersister.class, TYPE);

  void persist(Step target) throws ValidationException, PersistenceException;

  void persist(Step target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;
}
