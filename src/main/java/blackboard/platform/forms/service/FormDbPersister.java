/*
 * Declares saving a form and deleting a form by id, each with and without a caller's connection.
 * In FormDbPersisterImpl the one-argument forms call the two-argument forms with a null
 * connection.
 */
package blackboard.platform.forms.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.forms.Form;

import java.sql.Connection;

/**
 * DAO for saving and deleting forms.
 */
public interface FormDbPersister extends Persister
{
  String TYPE = "FormDbPersister";

  DbPersisterFactory<FormDbPersister> Default = DbPersisterFactory.newInstance(FormDbPersister.class, TYPE);

  void persist(Form target) throws ValidationException, PersistenceException;

  void persist(Form target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;
}
