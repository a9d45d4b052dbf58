package blackboard.platform.forms.service;

import blackboard.persist.DataType;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.forms.Form;

import java.sql.Connection;
import java.util.List;

/**
 * Interface that defines the methods for loading a {@link Form}. This interface
 * is not intended to be implemented.
 * <p>
 * The recommended pattern for using a manager or other database aware component
 * is to create the instance with:
 * <pre>
 * {@link #Default} .newInstance();
 * </pre>
 *
 * @see Loader
 */
public interface FormDbLoader extends Loader
{
  /**
   * To obtain a {@link FormDbLoader} use
   * <pre>
   * FormDbLoader fl = FormDbLoader.Default.newInstance();
   * </pre>
   */
  public static final String TYPE = "FormDbLoader";

  /**
   * Built from the interface class and TYPE; the TYPE string is the lookup key, so it must stay in
   * step with whatever registers the loader implementation under that name.
   */
  public static final DbLoaderFactory<FormDbLoader> Default = DbLoaderFactory
      .newInstance(FormDbLoader.class, TYPE);

  /**
   * Loads a {@link Form} by an {@link Id} using the default connection.
   *
   * @param id
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Form loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a {@link Form} by an {@link Id} using a provided connection.
   *
   * @param id
   * @param con
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Form loadById(Id id, Connection con) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads an available {@link Form} by an {@link Id} using the default
   * connection.
   * <p>
   * This method loads a {@link Form} only if it has no restrictions or if it is
   * available based on the current timestamp.
   *
   * @param id
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Form loadAvailableById(Id id) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads an available {@link Form} by an {@link Id} using a provided
   * connection.
   * <p>
   * This method loads a {@link Form} only if it has no restrictions or if it is
   * available based on the current timestamp.
   *
   * @param id
   * @param con
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Form loadAvailableById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a {@link Form} by an integration key using the default connection.
   *
   * @param integrationKey
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Form loadByIntegrationKey(String integrationKey)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a {@link Form} by an integration key using a provided connection.
   *
   * @param integrationKey
   * @param con
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Form loadByIntegrationKey(String integrationKey, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all forms associatied with an entity type using the default database
   * connection.
   * <p>
   * This method loads all forms regardless of restrictions.
   *
   * @param type
   * @return
   * @throws PersistenceException
   */
  public List<Form> loadByEntityDataType(DataType type)
      throws PersistenceException;

  /**
   * Loads all forms associated with an entity type using a provided database
   * connection.
   * <p>
   * This method loads all forms regardless of restrictions.
   *
   * @param type
   * @param con
   * @return
   * @throws PersistenceException
   */
  public List<Form> loadByEntityDataType(DataType type, Connection con)
      throws PersistenceException;

  /**
   * Loads all available forms associated with an entity type using the default
   * database connection.
   * <p>
   * This method loads all forms that have no restrictions or are available
   * based on the current timestamp.
   *
   * @param type
   * @return
   * @throws PersistenceException
   */
  public List<Form> loadAvailableByEntityDataType(DataType type)
      throws PersistenceException;

  /**
   * Loads all available forms associated with an entity type using a provided
   * database connection.
   * <p>
   * This method loads all forms that have no restrictions or are available
   * based on the current timestamp.
   *
   * @param type
   * @param con
   * @return
   * @throws PersistenceException
   */
  public List<Form> loadAvailableByEntityDataType(DataType type,
      Connection con) throws PersistenceException;

  /**
   * Loads only the default form for a specific entity using the default
   * database connection.
   *
   * @param type
   */
  public Form loadDefaultByEntityDataType(DataType type)
      throws PersistenceException;

  /**
   * Loads only the default form for a specifc entity using a provided database
   * connection.
   *
   * @param type
   */
  public Form loadDefaultByEntityDataType(DataType type, Connection con)
      throws PersistenceException;

  /**
   * Loads the lits of forms assocaited with the entity type, ignoring
   * restrictions on the form or child step.
   *
   * @param dataType
   * @return
   * @throws PersistenceException
   */
  public List<Form> loadAvailableWORestrictionsByEntityDataType(
      DataType dataType) throws PersistenceException;

  /**
   * Loads the lits of forms assocaited with the entity type, ignoring
   * restrictions on the form or child step.
   *
   * @param dataType
   * @param con
   * @return
   * @throws PersistenceException
   */
  public List<Form> loadAvailableWORestrictionsByEntityDataType(
      DataType dataType, Connection con) throws PersistenceException;

  /**
   * Return the number of Forms that use a particular integration key for a
   * specified Form {@link DataTypeKey#name}.
   *
   * @param integrationKey
   *          The integration key to check
   * @param formDataTypeClass
   *          The {@link DataTypeKey#name} of the class of the Form
   *          (e.g.,"blackboard.platform.forms.Form")
   * @return
   * @throws PersistenceException
   */
  public int loadCountByIntegrationKey(String integrationKey, String formDataTypeClass)
      throws PersistenceException;

  /**
   * Loads the total number of Forms that use a particular title for a
   * specified Form {@link DataTypeKey#name}, based on a provided connection.
   *
   * @param title
   *          The Form title to check
   * @param dataTypeKey
   *          The {@link DataTypeKey#name} of the class of the Form
   *          (e.g.,"blackboard.platform.forms.Form")
   * @param con
   * @return
   * @throws PersistenceException
   */
  public int loadCountByTitle(String title, String dataTypeKey, Connection con)
      throws PersistenceException;

  /**
   * Loads the total number of Forms that use a particular title for a
   * specified Form {@link DataTypeKey#name}, using a default connection.
   *
   * @param title
   *          The Form title to check
   * @param dataTypeKey
   *          The {@link DataTypeKey#name} of the class of the Form
   *          (e.g.,"blackboard.platform.forms.Form")
   * @return
   * @throws PersistenceException
   */
  public int loadCountByTitle(String title, String dataTypeKey)
      throws PersistenceException;

  /**
   * Return the number of Forms that use a particular integration key for a
   * specified Form {@link DataTypeKey#name}.
   *
   * @param integrationKey
   *          The integration key to check
   * @param formDataTypeClass
   *          The {@link DataTypeKey#name} of the class of the Form
   *          (e.g.,"blackboard.platform.forms.Form")
   * @param con
   * @return
   * @throws PersistenceException
   */
  public int loadCountByIntegrationKey(String integrationKey, String formDataTypeClass,
      Connection con) throws PersistenceException;
}
