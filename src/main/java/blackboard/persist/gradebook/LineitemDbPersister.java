/*
 * Declares writing grade book line items, one at a time or as a list, and deleting them by id,
 * each with a form that takes the caller's Connection.
 */
package blackboard.persist.gradebook;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.Lineitem;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.bb5.LineitemDbPersisterImpl}.
 */
public interface LineitemDbPersister extends Persister
{
  public static final String TYPE = "LineitemDbPersister";

  /**
   * Shared factory built from this interface and TYPE.
   */
  public static final DbPersisterFactory<LineitemDbPersister> Default = DbPersisterFactory.newInstance(LineitemDbPersister.class, TYPE);

  public void persist(Lineitem lineitem) throws ValidationException, PersistenceException;

  public void persist(Lineitem lineitem, Connection con) throws ValidationException, PersistenceException;

  public void persist(List<Lineitem> lineitems) throws ValidationException, PersistenceException;

  /**
   * The connection form of the list write also declares KeyNotFoundException, which the form
   * without a connection does not.
   */
  public void persist(List<Lineitem> lineitems, Connection con) throws ValidationException, PersistenceException, KeyNotFoundException;

  /**
   * Deletion declares KeyNotFoundException alongside PersistenceException.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
