package blackboard.platform.forms.service;

import blackboard.data.ValidationException;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.forms.Form;

import java.util.List;

/**
 * Interface that defines the methods for managing a {@link Form}.
 */
public interface FormManager
{
  /**
   * @param id
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Form loadFormById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * @param integrationKey
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Form loadFormByIntegrationKey(String integrationKey) throws KeyNotFoundException, PersistenceException;

  /**
   * @param dataType
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<Form> loadAvailableForms(DataType dataType) throws PersistenceException, KeyNotFoundException;

  /**
   * Loads all forms for a given datatype.
   *
   * @param dataType
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<Form> loadAllForms(DataType dataType) throws PersistenceException, KeyNotFoundException;

  /**
   * Persists a {@link Form}. This method includes any events and logging that
   * is needed to persist the {@link Form}.
   *
   * @param form
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void persistForm(Form form) throws PersistenceException, ValidationException;

  /**
   * Removes a {@link Form} from the database. This method includes any events
   * and logging that are needed to remove the {@link Form}.
   *
   * @param form
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void removeForm(Form form) throws PersistenceException, ValidationException;

  /**
   * Copies a form and committing to the database.
   *
   * @param form
   * @param title
   *          the title of the newly created form
   * @param integrationKey
   *          the integration that will be stored for the form
   * @param description
   * @throws PersistenceException
   * @throws ValidationException
   */
  public Form copyForm(Form form, String title, String integrationKey, String description)
      throws PersistenceException, ValidationException;

  /**
   * This method populates a provided {@link Form} with default steps and
   * fields.
   *
   * @param form
   * @throws PersistenceException
   * @throws ValidationException
   */
  public Form populateDefaultForm(Form form) throws PersistenceException, ValidationException;
}
