package blackboard.platform.forms.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.forms.Field;

import java.sql.Connection;

/**
 * Persist and delete a {@link Field}. This interface is not intended to be
 * implemented.
 * <p>
 * The recommended pattern for using a manager or other database component is to
 * create the instance with
 * <pre>
 * {@link #Default} .newInstance();
 * </pre>
 *
 * @see Persister
 */
public interface FieldDbPersister extends Persister
{
  /**
   * To obtain a {@link FieldDbPersister} use
   * <pre>
   * FieldDbPersister f = FieldDbPersister.Default.newInstance();
   * </pre>
   */
  public static final String TYPE = "FieldDbPersister";

  /**
   * The factory is keyed by TYPE, so renaming the constant changes which implementation is looked
   * up; callers should obtain instances through Default rather than constructing an implementation
   * directly.
   */
  public static final DbPersisterFactory<FieldDbPersister> Default = DbPersisterFactory
    .newInstance(FieldDbPersister.class, TYPE);

  /**
   * Persist a {@link Field} using the default connection.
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
  public void persist(Field obj) throws ValidationException,
    PersistenceException;

  /**
   * Persist a {@link Field} using a provided connection.
   * <p/>
   * <font color="red"> <b>IMPORTANT:</b> This method should <b>not</b> be used
   * for other then quick and dirty operations. This method does not perform any
   * business logic and will also not raise the appropriate events. All other
   * behavior such as server side caching and database auditing will be bypassed
   * by this method. </font>
   *
   * @param obj
   * @param con
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void persist(Field obj, java.sql.Connection con)
    throws ValidationException, PersistenceException;

  /**
   * Deletes a {@link Field} by an {@link Id} using the default database
   * connection.
   * <p>
   * <font color="red"> <b>IMPORTANT:</b> This method should <b>not</b> be used
   * for other then quick and dirty operations. This method does not perform any
   * business logic and will also not raise the appropriate events. All other
   * behavior such as server side caching and database auditing will be bypassed
   * by this method. </font>
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Delete a {@link Field} by an {@link Id} using a provided database
   * connection.
   * <p>
   * <font color="red"> <b>IMPORTANT:</b> This method should <b>not</b> be used
   * for other then quick and dirty operations. This method does not perform any
   * business logic and will also not raise the appropriate events. All other
   * behavior such as server side caching and database auditing will be bypassed
   * by this method. </font>
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
