/*
 * Declares form operations that all take the caller's Connection as their last argument. They
 * cover copying a form, loading one form by id or by integration key, saving, removing, and
 * listing all or only available forms for an entity data type. Passing one connection to several
 * of these calls keeps their work on that connection.
 */
package blackboard.platform.forms.service;

import blackboard.data.ValidationException;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.forms.Form;

import java.sql.Connection;
import java.util.List;

/**
 * Form operations that run on the caller's connection, inside its transaction.
 */
public interface TransactionFormManager
{
  Form copyForm(Form oFrm, String sTitle, String sPageHeader, String sIntegrationKey, Connection con) throws PersistenceException, ValidationException;

  Form loadFormById(Id formId, Connection con) throws KeyNotFoundException, PersistenceException;

  Form loadFormByIntegrationKey(String formKey, Connection con) throws KeyNotFoundException, PersistenceException;

  void persistForm(Form form, Connection con) throws PersistenceException, ValidationException;

  List<Form> loadAllForms(DataType entityDataType, Connection con) throws PersistenceException, KeyNotFoundException;

  List<Form> loadAvailableForms(DataType entityDataType, Connection con) throws PersistenceException, KeyNotFoundException;

  void removeForm(Form form, Connection con) throws PersistenceException, ValidationException;
}
