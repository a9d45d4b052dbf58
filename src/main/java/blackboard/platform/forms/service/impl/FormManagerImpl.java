/*
 * Implements both the plain and the connection-taking form manager interfaces as a thin layer:
 * loads go to the FormDbLoader default instance, while copy, persist and delete go to FormUtil.
 * Overloads without a connection either pass null or call a one-argument helper.
 * populateDefaultForm is the one method with its own logic: it gives a form a first step holding a
 * required field for each system-required attribute of the form's entity type, skipping Id-valued
 * properties.
 */
package blackboard.platform.forms.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.Form;
import blackboard.platform.forms.Step;
import blackboard.platform.forms.service.FieldManager;
import blackboard.platform.forms.service.FieldManagerFactory;
import blackboard.platform.forms.service.FormDbLoader;
import blackboard.platform.forms.service.FormManager;
import blackboard.platform.forms.service.TransactionFormManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

/**
 * Provides layer to manipulate Form objects.
 */
public class FormManagerImpl implements FormManager, TransactionFormManager
{

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.FormManager#copyForm(blackboard.platform.forms.Form, java.lang.String,
   * java.lang.String, java.lang.String)
   */
  public Form copyForm(Form oFrm, String sTitle, String sPageHeader, String sIntegrationKey)
    throws PersistenceException, ValidationException
  {
    // Copying is done by the Form object itself here, whereas the connection overload goes through
    // FormUtil.copyHeavyForm.
    return  oFrm.copy(sTitle, sPageHeader, sIntegrationKey);    
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.TransactionFormManager#copyForm(blackboard.platform.forms.Form,
   * java.lang.String, java.lang.String, java.lang.String, java.sql.Connection)
   */
  public Form copyForm(Form oFrm, String sTitle, String sPageHeader, String sIntegrationKey, Connection con)
    throws PersistenceException, ValidationException
  {
  	// Runs the heavy copy on the caller's connection, so it takes part in the caller's transaction
  	// handling.
  	return FormUtil.copyHeavyForm(oFrm, sTitle, sPageHeader, sIntegrationKey, con);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.FormManager#loadFormById(blackboard.persist.Id)
   */
  public Form loadFormById(Id formId)
    throws KeyNotFoundException, PersistenceException
  {
    return FormDbLoader.Default.getInstance().loadById(formId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.TransactionFormManager#loadFormById(blackboard.persist.Id,
   * java.sql.Connection)
   */
  public Form loadFormById(Id formId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    return FormDbLoader.Default.getInstance().loadById(formId, con);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.FormManager#loadFormByIntegrationKey(java.lang.String)
   */
  public Form loadFormByIntegrationKey(String formKey)
    throws KeyNotFoundException, PersistenceException
  {
    return FormDbLoader.Default.getInstance().loadByIntegrationKey(formKey);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.TransactionFormManager#loadFormByIntegrationKey(java.lang.String,
   * java.sql.Connection)
   */
  public Form loadFormByIntegrationKey(String formKey, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    return FormDbLoader.Default.getInstance().loadByIntegrationKey(formKey, con);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.FormManager#loadAvailableForms(blackboard.persist.DataType)
   */
  public List<Form> loadAvailableForms(DataType entityDataType)
    throws PersistenceException, KeyNotFoundException
  {
    // Passes a null connection to the two-argument overload, which lists only system-available
    // forms.
    return loadAvailableForms(entityDataType, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.FormManager#persistForm(blackboard.platform.forms.Form)
   */
  public void persistForm(Form form)
    throws PersistenceException, ValidationException
  {
    FormUtil.persist(form, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.TransactionFormManager#persistForm(blackboard.platform.forms.Form,
   * java.sql.Connection)
   */
  public void persistForm(Form form, Connection con)
    throws PersistenceException, ValidationException
  {
    FormUtil.persist(form, con);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.TransactionFormManager#loadAllForms(blackboard.persist.DataType, java.sql.Connection)
   */
  public List<Form> loadAllForms(DataType entityDataType, Connection con)
    throws PersistenceException, KeyNotFoundException
  {
    // Returns every form for the entity type, ordered by page header, whether or not it is system
    // available.
    return FormDbLoader.Default.getInstance().loadByEntityDataType(entityDataType, con);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.FormManager#loadAllForms(blackboard.persist.DataType)
   */
  public List<Form> loadAllForms(DataType entityDataType)
    throws PersistenceException, KeyNotFoundException
  {
    return loadAllForms(entityDataType, null);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.forms.service.TransactionFormManager#loadAvailableForms(blackboard.persist.DataType, java.sql.Connection)
   */
  public List<Form> loadAvailableForms(DataType entityDataType, Connection con)
    throws PersistenceException, KeyNotFoundException
  {
    // Unlike loadAllForms, this list holds only system-available forms and has no ordering.
    return FormDbLoader.Default.getInstance().loadAvailableByEntityDataType(entityDataType, con);
  }  
  
  /* (non-Javadoc)
   * @see blackboard.platform.forms.service.FormManager#removeForm(blackboard.platform.forms.Form)
   */
  public void removeForm(Form form)
    throws PersistenceException, ValidationException
  {
    // Calls the one-argument deleteHeavyForm rather than passing a null connection to the
    // two-argument one.
    FormUtil.deleteHeavyForm(form);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.forms.service.TransactionFormManager#removeForm(blackboard.platform.forms.Form, java.sql.Connection)
   */
  public void removeForm(Form form, Connection con)
    throws PersistenceException, ValidationException
  {
    FormUtil.deleteHeavyForm(form, con);
  }  

  /**
   * @see blackboard.platform.forms.service.FormManager#populateDefaultForm(blackboard.platform.forms.Form)
   */
  public Form populateDefaultForm(Form form)
    throws PersistenceException
  {
    // The step gets its title from the "clp_forms" bundle and is attached to the form before any
    // fields are added to it.
    Step firstStep = new Step();
    BbResourceBundle b = BundleManagerFactory.getInstance().getBundle("clp_forms");
    String defaultStepTitle = b.getString("addform.steptitle.default");
    firstStep.setTitle(defaultStepTitle);
    form.addStep(firstStep);

    final AttributeDefinitionManager adm = AttributeDefinitionManagerFactory.getInstance();

    // Definitions come from the form's entity data type, so that type must be set on the form
    // before this call.
    Set<AttributeDefinition> ads = adm.getDefinitions(form.getEntityDataType());
    FieldManager fm = FieldManagerFactory.getInstance();
    for (AttributeDefinition ad : ads)
    {
      // Only system-required attributes produce fields; all others are left off the default form.
      if (ad.isSystemRequired())
      {
        boolean isId = false;
        if (ad instanceof PropertyAttributeDefinition)
        {
          // Only property definitions can be Id-valued; any other kind of definition keeps isId
          // false and gets a field.
          isId = ((PropertyAttributeDefinition) ad).getValueType().equals(PropertyAttributeDefinition.ValueType.Id);
        }
        if (!isId)
        {
          List<Field.FieldType> fts = fm.getSupportedFieldTypes(ad);
          // The first supported field type is taken; if the list is empty, get(0) throws
          // IndexOutOfBoundsException.
          Field field = fm.instantiateField(fts.get(0), ad);
          // Each generated field is marked both Bb-required and required, with its label copied
          // from the attribute definition.
          field.setIsBbRequired(true);
          field.setIsRequired(true);
          field.setLabel(ad.getLabel());
          firstStep.addChild(field);
        }
      }
    }
    // The same form instance is returned, changed in place; nothing is persisted by this method.
    return form;
  }
}
