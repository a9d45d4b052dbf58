package blackboard.platform.forms.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.forms.Instructions;

import java.sql.Connection;

/**
 * Interface that defines the methods for persisting and deleting an
 * {@link Instructions}. This interface is not intended to be implemented.
 * <p>
 * The recommended pattern for using a manager or other database component is to
 * create the instance with
 * <pre>
 * {@link #Default} .newInstance();
 * </pre>
 *
 * @see Persister
 */
public interface InstructionsDbPersister extends Persister
{
  /**
   * To obtain a {@link InstructionsDbPersister} use
   * <pre>
   * InstructionsDbPersister i = InstructionsDbPersister.Default.newInstance();
   * </pre>
   */
  public static final String TYPE = "InstructionsDbPersister";

  /**
   * Keyed by TYPE like the other factories; changing the string breaks the lookup of the
   * registered implementation.
   */
  public static final DbPersisterFactory<InstructionsDbPersister> Default = DbPersisterFactory
    .newInstance(InstructionsDbPersister.class, TYPE);

  /**
   * Persists an {@link Instructions} using the default database connection.
   * <p/>
   * <font color="red"> <b>IMPORTANT:</b> This method should <b>not</b> be used
   * for other then quick and dirty operations. This method does not perform any
   * business logic and will also not raise the appropriate events. All other
   * behavior such as server side caching and database auditing will be bypassed
   * by this method. </font>
   *
   * @param obj
   * @throws PersistenceException
   * @throws ValidationException
   */
  void persist(Instructions obj) throws ValidationException, PersistenceException;

  /**
   * Persist an {@link Instructions} using a provided database connection.
   * <p/>
   * <font color="red"> <b>IMPORTANT:</b> This method should <b>not</b> be used
   * for other then quick and dirty operations. This method does not perform any
   * business logic and will also not raise the appropriate events. All other
   * behavior such as server side caching and database auditing will be bypassed
   * by this method. </font>
   *
   * @param obj
   * @throws PersistenceException
   * @throws ValidationException
   */
  void persist(Instructions obj, java.sql.Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletes an {@link Instructions} by an {@link Id} using the default database
   * connection.
   * <p>
   * <font color="red"> <b>IMPORTANT:</b> This method should <b>not</b> be used
   * for other then quick and dirty operations. This method does not perform any
   * business logic and will also not raise the appropriate events. All other
   * behavior such as server side caching and database auditing will be bypassed
   * by this method. </font>
   */
  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes an {@link Instructions} by an {@link Id} using a provided
   * connection.
   * <p>
   * <font color="red"> <b>IMPORTANT:</b> This method should <b>not</b> be used
   * for other then quick and dirty operations. This method does not perform any
   * business logic and will also not raise the appropriate events. All other
   * behavior such as server side caching and database auditing will be bypassed
   * by this method. </font>
   */
  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
