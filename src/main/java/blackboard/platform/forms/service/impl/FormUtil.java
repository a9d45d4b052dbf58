package blackboard.platform.forms.service.impl;

import blackboard.base.GenericFieldComparator;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.Form;
import blackboard.platform.forms.Instructions;
import blackboard.platform.forms.Step;
import blackboard.platform.forms.StepElement;
import blackboard.platform.forms.service.FieldDbLoader;
import blackboard.platform.forms.service.FieldDbPersister;
import blackboard.platform.forms.service.FormDbLoader;
import blackboard.platform.forms.service.FormDbPersister;
import blackboard.platform.forms.service.InstructionsDbLoader;
import blackboard.platform.forms.service.InstructionsDbPersister;
import blackboard.platform.forms.service.StepDbLoader;
import blackboard.platform.forms.service.StepDbPersister;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class for Blackboard Learn Forms logic.
 */
public class FormUtil
{
  /**
   * Use this method if you are not taking part in a transaction and you need to
   * load a particular component of a form.
   * 
   * @param stepId
   *          the unique identifier for a Step element
   * @return a List of StepElement objects for the Step
   * @throws PersistenceException
   *           If there is a fault accessing the Learn database, such as a
   *           failure to connect, or a SQLException during a query.
   * @throws KeyNotFoundException
   *           If no steps exist with the specified id
   */
  public static List<StepElement> loadStepElementsByStepId(Id stepId) throws KeyNotFoundException, PersistenceException
  {
    // A null connection lets the loaders open their own connection rather than join a caller's
    // transaction.
    return loadStepElementsByStepId(stepId, null);
  }

  /**
   * Use this method if you are participating in a transaction and you need to
   * load a particular component of a form.
   * 
   * @param stepId
   *          the unique identifier for a Step element
   * @param con
   *          the connection used for the method
   * @return a List of StepElement objects for the Step
   * @throws PersistenceException
   *           If there is a fault accessing the Learn database, such as a
   *           failure to connect, or a SQLException during a query.
   * @throws KeyNotFoundException
   *           If no steps exist with the specified id
   */
  public static List<StepElement> loadStepElementsByStepId(Id stepId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // Instructions and fields live in separate tables, so both are loaded into one list and merged
    // by display order.
    List<StepElement> steps = new ArrayList<StepElement>();

    // get Instructions (labels) from DB
    steps.addAll(InstructionsDbLoader.Default.getInstance().loadByStepId(stepId, con));

    // get Fields and Field Data from DB
    steps.addAll(FieldDbLoader.Default.getInstance().loadByStepId(stepId, con));

    // sort all items by getOrder().
    GenericFieldComparator<StepElement> cmp = new GenericFieldComparator<StepElement>("getOrder", StepElement.class);
    // The sort goes by getOrder across both kinds of element, so an Instructions and a Field with
    // the same order keep no fixed relative position beyond what the comparator gives.
    Collections.sort(steps, cmp);

    return steps;
  }

  /**
   * Removes a (heavy) form, all of its steps, and all of its instructions and
   * fields. Use this method if you do not need to join a transaction.
   * 
   * @param form
   *          The heavy Form to delete
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static void deleteHeavyForm(Form form) throws PersistenceException, ValidationException
  {
    deleteHeavyForm(form, null);
  }

  /**
   * Removes a (heavy) form, all of its steps, and all of its instructions and
   * fields. Use this method if you need to join a transaction.
   * 
   * @param form
   *          The heavy Form to delete
   * @param con
   *          The connection used for the method
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static void deleteHeavyForm(Form form, Connection con) throws PersistenceException, ValidationException
  {
    // Children and form are deleted in one transaction, so a failure part way leaves no orphaned
    // steps or a form without its steps.
    DeleteHeavyFormTransaction tx = new DeleteHeavyFormTransaction(form);
    // A null connection starts a new transaction; a non-null one joins the caller's.
    ConnectionManager.getDefaultInstance().performTransaction(tx, con);
  }

  /**
   * Copies a form, all of its steps and all of its components and persists it to
   * the database. It will have a new UUID integration key and a new default title.
   * 
   * @param formId the form to spawn the copy from
   * @return The new copied form
   * @throws PersistenceException 
   * @throws ValidationException 
   */
  @Deprecated
  public static Form copyHeavyForm(Id formId) throws PersistenceException, ValidationException
  {
    Form form = FormDbLoader.Default.getInstance().loadById(formId);
    return copyHeavyForm(form);
  }

  /**
   * Copies a form, all of its steps and all of its components and persists it to
   * the database. It will have a new UUID integration key and a new default title.
   * 
   * @param form the form to spawn the copy from
   * @return The new copied form
   * @throws PersistenceException 
   * @throws ValidationException 
   */
  @Deprecated
  public static Form copyHeavyForm(Form form) throws PersistenceException, ValidationException
  {
    // Each copy gets a fresh UUID so it cannot collide with the source form's integration key.
    String ikey = UuidFactory.createUuid();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_forms");
    // The bundle pattern takes the source title as its argument, so the default title is derived
    // from the original.
    String newTitle = bundle.getString("copy.newtitle.default", form.getTitle());
    String newHeader = bundle.getString("copy.newheader.default", form.getPageHeader());
    // If the bundle yields an empty header, the source header is reused rather than leaving the
    // copy without one.
    if (StringUtil.isEmpty(newHeader))
      newHeader = form.getPageHeader();
    return copyHeavyForm(form, newTitle, newHeader, ikey);
  }
  
  /**
   * Copies a form, all of its steps and all of its components and persists it to
   * the database, using the given title, header and integration key.
   * 
   * @param form the form to spawn the copy from
   * @param newTitle title of the copy
   * @param newHeader page header of the copy
   * @param newIntegrationKey integration key of the copy
   * @param con connection to join with a current transaction
   * @return The new copied form
   * @throws PersistenceException 
   * @throws ValidationException 
   */
  public static Form copyHeavyForm(Form form, String newTitle,
                                   String newHeader, String newIntegrationKey,
                                   Connection con) throws PersistenceException, ValidationException
  {
    CopyHeavyFormTransaction tx = new CopyHeavyFormTransaction(form, newTitle, newHeader, newIntegrationKey);
    ConnectionManager.getDefaultInstance().performTransaction(tx, con);
    // The copied form is only available through the transaction result, which is set inside run.
    return (Form)tx.getResult();
  }

  /**
   * Copies a form, all of its steps and all of its components and persists it to
   * the database, using the given title, header and integration key.
   * 
   * @param form the form to spawn the copy from
   * @param newTitle title of the copy
   * @param newHeader page header of the copy
   * @param newIntegrationKey integration key of the copy
   * @return The new copied form
   * @throws PersistenceException 
   * @throws ValidationException 
   */
  public static Form copyHeavyForm(Form form, String newTitle,
              String newHeader, String newIntegrationKey) throws PersistenceException, ValidationException
  {
    return copyHeavyForm(form, newTitle, newHeader, newIntegrationKey, null);
  }

  /**
   * Calls FormDbPersister to persist a form and parses the exception message, if it
   * is a SQLException. If the below conditions are met, throws a
   * ValidationException with these warnings. If neither is met, just throws the
   * PersistenceException. Below are the conditions/warnings:
   * 
   * form_ak1 constraint violation: messageKey = modprop.type.unique 
   * 
   * form_ak2 constraint violation: messageKey = modprop.name.unique 
   * 
   * @param f
   *          Form
   * @throws ValidationException
   * @throws PersistenceException
   */
  public static void handleUniqueFormPersist(Form f) throws ValidationException, PersistenceException
  {
    handleUniqueFormPersist(f, null);
  }
  
  /**
   * Calls FormDbPersister to persist a form and parses the exception message, if it
   * is a SQLException. If the below conditions are met, throws a
   * ValidationException with these warnings. If neither is met, just throws the
   * PersistenceException. Below are the conditions/warnings:
   * 
   * form_ak1 constraint violation: messageKey = modprop.type.unique 
   * 
   * form_ak2 constraint violation: messageKey = modprop.name.unique 
   * 
   * @param f
   *          Form
   * @param con
   *          Connection to join with a current transaction
   * @throws ValidationException
   * @throws PersistenceException
   */
  public static void handleUniqueFormPersist(Form f, Connection con) throws ValidationException, PersistenceException
  {
    try
    {
      FormDbPersister fp = FormDbPersister.Default.getInstance();
      fp.persist(f, con);
    }
    catch (PersistenceException e)
    {
      // Only SQL failures are inspected for constraint names; any other cause is rethrown
      // unchanged below.
      if (e.getCause() instanceof SQLException)
      {
        SQLException sqle = (SQLException)e.getCause();
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_forms");
        ValidationException v = new ValidationException();
        
        // deal with constraint for type
        boolean isTypeNotUnique = sqle.getMessage().toLowerCase().contains("form_ak1");
        if(isTypeNotUnique){
          String str = bundle.getString("modprop.type.unique");
          ValidationWarning w = new ValidationWarning(str);
          v.addWarning(w);
        }
        //deal with constraint for name
        boolean isTitleNotUnique = sqle.getMessage().toLowerCase().contains("form_ak2");
        // Both checks run independently, so one failure can yield both warnings if the message
        // names both constraints.
        if(isTitleNotUnique){
          String str = bundle.getString("modprop.name.unique");
          ValidationWarning w = new ValidationWarning(str);
          v.addWarning(w);
        }

        // A ValidationException is thrown only when at least one known constraint matched;
        // otherwise the original PersistenceException propagates.
        if (v.getWarnings().size() > 0)
          throw v;
      }
      //if the above not true, still want to throw it on
      throw e;
    }
  }
    
  /**
   * Call FormDbPersister and persist a form to the database. If there is a 
   * transaction join the current transaction.
   * 
   * @param form  Form to persist
   * @param con   Connection to join with a current transaction
   * @throws PersistenceException, ValidationException
   */
  public static void persist(Form form, Connection con) throws PersistenceException, ValidationException
  {
    // Validation runs before any key is generated or transaction opened, so an invalid form leaves
    // the database and the form's key untouched.
    form.validate();   
    
    // ensure the form has an integration key before we persist
    if (StringUtil.isEmpty(form.getIntegrationKey()))
      form.setIntegrationKey(UuidFactory.createUuid());
    
    // Whether children are flushed is decided inside the transaction from the form's id and heavy
    // flag.
    PersistFormTransaction tx = new PersistFormTransaction(form);
    ConnectionManager.getDefaultInstance().performTransaction(tx, con);
    
  }

  /**
   * Call FormDbPersister and persist a form to the database. If there is a 
   * transaction join the current transaction.  For heavy forms, this method
   * does not flush the child items, so it assumes a prior operation was
   * done that resulted in the entire heavy structure being set to unset.
   * 
   * @param form  Form to persist
   * @param con   Connection to join with a current transaction
   * @throws PersistenceException, ValidationException
   */
  public static void persistReorder(Form form, Connection con) throws PersistenceException, ValidationException
  {
    // Same preparation as persist, but the transaction never deletes existing children; steps and
    // elements keep their ids and are updated in place.
    form.validate();   
    
    // ensure the form has an integration key before we persist
    if (StringUtil.isEmpty(form.getIntegrationKey()))
      form.setIntegrationKey(UuidFactory.createUuid());
    
    PersistReorderFormTransaction tx = new PersistReorderFormTransaction(form);
    ConnectionManager.getDefaultInstance().performTransaction(tx, con);
    
  }

  /**
   * Returns the count of objects that have been associated to a Form.  The check
   * simply verifies the number of objects that match the Form ID via the associatedFormId
   * column.
   * 
   * @param formId identifier of the Form
   * @param entityDataType type of the Form target
   * @return int count
   * @throws PersistenceException
   * @throws RuntimeBbServiceException
   */
  public static int loadFormEditableObjectsCount(Id formId, DataType entityDataType) 
      throws PersistenceException, RuntimeBbServiceException
  {
    // The table holding the association is looked up from the entity type's associatedFormId
    // attribute rather than fixed in code.
    AttributeDefinitionManager adm = AttributeDefinitionManagerFactory.getInstance();
    PropertyAttributeDefinition pad = adm.getPropertyDefinition(entityDataType, "associatedFormId");
    String tableName= pad.getTableName();
    
    LoadCountByAssociatedFormIdQuery query = new LoadCountByAssociatedFormIdQuery(formId, tableName);
    // The count stays at -1 if the query returns no row.
    query.run();

    return query.getCount();
  }

  /**
   * Counts rows in the given table whose form_pk1 matches the form id.
   */
  public static class LoadCountByAssociatedFormIdQuery extends SelectQuery
  {
    private final Id _formPk1;
    private final String _tableName;
    int _count;
    
    public LoadCountByAssociatedFormIdQuery(Id formId, String tableName)
    {
      _formPk1 = formId;
      _tableName = tableName;
      // -1 marks that no row has been processed yet.
      _count = -1;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // The table name is concatenated into the SQL, so it must come from attribute metadata
      // rather than user input; only the form id is bound as a parameter.
      PreparedStatement stmt = con.prepareStatement("select count(pk1) key_count from " + _tableName + " where form_pk1 = ?");
      Bb5Util.setId(stmt, 1, _formPk1);
      return stmt;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      // A count query returns a single row, so this runs once and the last value read is the one
      // returned.
      _count = DbUtil.getInteger(rst, "key_count");
      addResult(_count);
    }
    
    public int getCount()
    {
      return _count;
    }
  }  

  /**
   * Persists a form and, for heavy forms, its steps and elements, without
   * flushing existing children.
   * 
   * DO NOT CALL THIS METHOD DIRECTLY.  IT SHOULD BE CALLED FROM WITHIN A DATABASE 
   * TRANSACTION IMPLEMENTATION (see PersistReorderFormTransaction).
   * 
   * @param form    object to persist
   * @param con     connection to use
   * @throws PersistenceException
   * @throws ValidationException
   */
  private static void doPersistReorderFormTransaction(Form form, Connection con) 
      throws PersistenceException, ValidationException
  {
    // False keeps existing children, so their ids are reused and rows are updated rather than
    // re-created.
    persistFormToDatabase(form, con, false);
  }
  
  /**
   * Persists a form and, for heavy forms, its steps and elements. When an
   * existing heavy form is updated, its children are deleted and re-created.
   * 
   * DO NOT CALL THIS METHOD DIRECTLY.  IT SHOULD BE CALLED FROM WITHIN A DATABASE 
   * TRANSACTION IMPLEMENTATION (see PersistFormTransaction).
   * 
   * @param form    object to persist
   * @param con     connection to use
   * @throws PersistenceException
   * @throws ValidationException
   */
  private static void doPersistFormTransaction(Form form, Connection con) 
      throws PersistenceException, ValidationException
  {
    // A valid pk marks an existing form; new forms have no children to flush.
    boolean isUpdate = Id.isValidPkId(form.getId());
    // Light forms carry no steps, so flushing only applies to heavy forms being updated.
    boolean flushChildren = isUpdate && form.getIsHeavy();
    
    persistFormToDatabase(form, con, flushChildren);
  }
  
  /**
   * Worker method to persist a form and, for heavy forms, its steps and
   * elements, optionally deleting and re-creating the existing children.
   * @param form the form to persist
   * @param con the connection to use
   * @param flushChildren whether existing children are deleted and re-created
   * @throws PersistenceException
   * @throws ValidationException
   */
  private static void persistFormToDatabase(Form form, Connection con, boolean flushChildren) 
      throws PersistenceException, ValidationException
  {
    // get persist dependencies
    StepDbPersister   sp = StepDbPersister.Default.getInstance();
    InstructionsDbPersister ip = InstructionsDbPersister.Default.getInstance();
    FieldDbPersister fdp = FieldDbPersister.Default.getInstance();
    
    // flush out and re-create children, but only if heavy form needs to be updated
    
    if (flushChildren)
    {
      // Old children are removed before the form is persisted so the re-created ones do not
      // coexist with stale rows.
      deleteFormChildren(form, con);
    }
    
    // handle duplicate persisting of type and name, as well as the main form
    
    handleUniqueFormPersist(form, con);
    
    // Light forms persist only the form row.
    if (form.getIsHeavy())
    {
      List<Step> steps = form.getSteps();
      if ((null != steps) && (steps.size() > 0))
        for (Step s : steps)
        {
          // need to flush the step to re-create it if this is an update
          
          if (flushChildren)
          {
            // Clearing the id makes the persister insert a new row, since the old one was deleted
            // above.
            s.setId(Id.UNSET_ID);
          }
          
          // The form id is set after the form is persisted so new forms pass their freshly
          // assigned id down.
          s.setFormId(form.getId());
          sp.persist(s, con);
          List<StepElement> elements = s.getChildren();
          for (StepElement e : elements)
          {
            // The step id is set after the step is persisted so new steps pass their freshly
            // assigned id to their elements.
            e.setStepId(s.getId());
            
            // need to flush the element to re-create it if this is an update
            
            if (flushChildren)
            {
              e.setId(Id.UNSET_ID);
            }
            
            // Only Instructions and Field elements are persisted; any other StepElement kind is
            // skipped.
            if (e instanceof Instructions)
            {
              ip.persist((Instructions)e, con);
            }
            else if (e instanceof Field)
            {
              fdp.persist((Field)e, con);
            }
          }
        }
    }
  }

  /**
   * Utility method to facilitate the rebuilding of children.
   * @param form
   * @param con
   * @throws PersistenceException
   */
  private static void deleteFormChildren(Form form, Connection con) throws PersistenceException
  {
    StepDbLoader stepLoader = StepDbLoader.Default.getInstance();
    StepDbPersister   sp = StepDbPersister.Default.getInstance();
    InstructionsDbPersister ip = InstructionsDbPersister.Default.getInstance();
    FieldDbPersister fdp = FieldDbPersister.Default.getInstance();
    // Children are loaded from the database, not taken from the in-memory form, so rows already
    // removed from the form's step list are deleted as well.
    List<Step> steps = stepLoader.loadByFormId(form.getId(), con);
    for (Step s : steps)
    {
      List<StepElement> elements = loadStepElementsByStepId(s.getId(), con);
      for (StepElement e : elements)
      {
        if (e instanceof Instructions)
        {
          // Elements are deleted before their step so no element row is left pointing at a removed
          // step.
          ip.deleteById(e.getId(), con);
        }
        else if (e instanceof Field)
        {
          fdp.deleteById(e.getId(), con);
        }
      }
      // A step is deleted only after all of its Instructions and Field elements.
      sp.deleteById(s.getId(), con);
    }
  }
  
  /**
   * A Database Transaction.
   */
  private static class PersistReorderFormTransaction extends DatabaseTransaction
  {
    private final Form _form;
    
    public PersistReorderFormTransaction(Form form)
    {
      super("Persist Reorder Form");
      _form = form;
    }
    
    @Override
    public void run(Connection con) throws PersistenceException, ValidationException
    {
      FormUtil.doPersistReorderFormTransaction(_form, con);
    }
  }
  
  /**
   * A Database Transaction.
   */
  private static class PersistFormTransaction extends DatabaseTransaction
  {
    private final Form _form;
    
    public PersistFormTransaction(Form form)
    {
      super("Persist Form");
      _form = form;
    }
    
    @Override
    public void run(Connection con) throws PersistenceException, ValidationException
    {
      FormUtil.doPersistFormTransaction(_form, con);
    }
  }
  
  /**
   * A Database Transaction.
   */
  private static class DeleteHeavyFormTransaction extends DatabaseTransaction
  {
    private final Form _form;
    
    public DeleteHeavyFormTransaction(Form form)
    {
      super("Delete Heavy Form");
      _form = form;
    }
    
    @Override
    public void run(Connection con) throws PersistenceException
    {
      FormUtil.doDeleteHeavyFormTransaction(_form, con);
    }
  }

  /**
   * Deletes a heavy form together with its steps and elements.
   * 
   * DO NOT CALL THIS METHOD DIRECTLY.  IT SHOULD BE CALLED FROM WITHIN A DATABASE 
   * TRANSACTION IMPLEMENTATION (see DeleteHeavyFormTransaction).
   * 
   * @param form    object to delete
   * @param con     connection to use
   * @throws PersistenceException
   */
  private static void doDeleteHeavyFormTransaction(Form form, Connection con) throws PersistenceException
  {
    // get persist dependencies
    FormDbPersister   fp = FormDbPersister.Default.getInstance();
    
    // delete the children before the form itself
    deleteFormChildren(form, con);
    
    // The form row goes last, after every step that refers to it.
    fp.deleteById(form.getId(), con);
  }
  
  /**
   * A Database Transaction.
   */
  private static class CopyHeavyFormTransaction extends DatabaseTransaction
  {
    private final Form _form;
    private final String _newTitle;
    private final String _newHeader;
    private final String _newIntegrationKey;
    
    public CopyHeavyFormTransaction(Form form, String newTitle, 
                                    String newHeader, String newIntegrationKey)
    {
      super("Copy Heavy Form");
      _form = form;
      _newTitle = newTitle;
      _newHeader = newHeader;
      _newIntegrationKey = newIntegrationKey;
    }
    
    @Override
    public void run(Connection con) throws PersistenceException, ValidationException
    {
      // The transaction connection is passed on, so the copy's persists run within it.
      _result = FormUtil.doCopyHeavyFormTransaction(_form, _newTitle, _newHeader, _newIntegrationKey, con);
    }
  }
  
  /**
   * Copies a heavy form with its steps and elements and persists the copy.
   * 
   * DO NOT CALL THIS METHOD DIRECTLY.  IT SHOULD BE CALLED FROM WITHIN A DATABASE 
   * TRANSACTION IMPLEMENTATION (see CopyHeavyFormTransaction).  The instance
   * is passed back as a result of the transaction.
   * 
   * @param form    object to copy
   * @param newTitle title of the copy
   * @param newHeader page header of the copy
   * @param newIntegrationKey integration key of the copy
   * @param con     connection to use
   * @throws PersistenceException
   * @throws ValidationException
   */
  private static Form doCopyHeavyFormTransaction(Form form, String newTitle,
                                      String newHeader, String newIntegrationKey, Connection con) 
      throws PersistenceException, ValidationException
  {
    // The clone keeps the source's fields; the settings below override the ones that must differ
    // for the copy.
    Form newForm = (Form)form.clone();
    // Clearing the id makes the persister insert the copy as a new form.
    newForm.setId(Id.UNSET_ID);
    newForm.setIntegrationKey(newIntegrationKey);
    // A copy is never system-available or the default, whatever the source was.
    newForm.setIsSystemAvailable(false);
    newForm.setIsDefault(false);
    newForm.setTitle(newTitle);
    newForm.setPageHeader(newHeader);
    // Header falls back to the title, then to "<>" when both are empty, so the copy always has a
    // non-empty header.
    if (StringUtil.isEmpty(newForm.getPageHeader()))
    {
      newForm.setPageHeader(newTitle);
      if (StringUtil.isEmpty(newForm.getPageHeader()))
      {
        newForm.setPageHeader("<>");
      }
    }
    
    // get persist dependencies
    StepDbPersister   sp = StepDbPersister.Default.getInstance();
    InstructionsDbPersister ip = InstructionsDbPersister.Default.getInstance();
    FieldDbPersister fdp = FieldDbPersister.Default.getInstance();

    // The form is persisted first so its new id exists before steps are added and persisted.
    handleUniqueFormPersist(newForm, con);

    // Steps are read from the source form, so the source must be heavy with its steps and children
    // loaded.
    List<Step> steps = form.getSteps();
    for (Step step : steps)
    {
      Step newStep = (Step)step.clone();
      newStep.setId(Id.UNSET_ID);
      // Adding the step to the new form is done before persisting so the step can take the new
      // form's id.
      newForm.addStep(newStep);
      sp.persist(newStep, con);
      
      List<StepElement> elements = step.getChildren();
      for (StepElement stepEl : elements)
      {
        StepElement newStepEl = (StepElement)stepEl.clone();
        newStepEl.setId(Id.UNSET_ID);
        // Adding the element to the new step before persisting lets it take the step's new id.
        newStep.addChild(newStepEl);
        // Only Instructions and Field elements are copied to the database; other kinds stay on the
        // copy in memory only.
        if (newStepEl instanceof Instructions)
        {
          ip.persist((Instructions)newStepEl, con);
        }
        else if (newStepEl instanceof Field)
        {
          fdp.persist((Field)newStepEl, con);
        }
      }
    }
    return newForm;
  }
  
}
