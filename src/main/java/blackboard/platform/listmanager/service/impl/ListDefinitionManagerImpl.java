/*
 * Loads, copies, deletes and saves list definitions and their criteria, turning exceptions from
 * the loaders and persisters into ListManagementException. Each load turns a ListDefRecord into an
 * EMailList or an AdvancedListDefinition, depending on the record's type. Multi-step writes are
 * wrapped in inner DatabaseTransaction classes and run through
 * ConnectionManager.performTransaction on the caller's connection. PersistListTransaction saves
 * the record first, then rewrites an advanced list's criteria, and only then removes and adds work
 * context mappings. The criterion transactions end by saving the owning list definition record
 * again.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.util.CopyStringGenerator;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.listmanager.AdvancedListDefinition;
import blackboard.platform.listmanager.CriterionValue;
import blackboard.platform.listmanager.EMailList;
import blackboard.platform.listmanager.ListCriterion;
import blackboard.platform.listmanager.ListDefinition;
import blackboard.platform.listmanager.ListDefinitionMemberCount;
import blackboard.platform.listmanager.service.AdvancedMLMemberManager;
import blackboard.platform.listmanager.service.CriterionValueDbPersister;
import blackboard.platform.listmanager.service.ListCriterionDbPersister;
import blackboard.platform.listmanager.service.ListDefRecordDbLoader;
import blackboard.platform.listmanager.service.ListDefRecordDbPersister;
import blackboard.platform.listmanager.service.ListDefinitionManager;
import blackboard.platform.listmanager.service.ListDefinitionMappingDbLoader;
import blackboard.platform.listmanager.service.ListManagementException;
import blackboard.platform.listmanager.service.MaterializedListMemberManagerFactory;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * ListManagementException is thrown from methods that declare no checked exceptions, so it is
 * unchecked, and callers see every wrapped persistence or validation failure as a runtime error.
 */
public class ListDefinitionManagerImpl implements ListDefinitionManager
{
  @Override
  public ListDefinition loadById(final Id id, final Connection conn)
  {
    try
    {
      final ListDefRecordDbLoader loader = ListDefRecordDbLoader.Default.getInstance();
      // The loader's PersistenceException is wrapped with the requested id in the message, so a
      // failed lookup names the definition it was for.
      final ListDefRecord listDefRec = loader.loadById(id, conn);
      return convertFromRecord(listDefRec);
    }
    catch(final PersistenceException e)
    {
      throw new ListManagementException("Error loading List Definition ID:" + id, e);
    }
  }

  @Override
  public List<ListDefinition> loadAll(final Connection conn)
  {
    try
    {
      final ListDefRecordDbLoader loader = ListDefRecordDbLoader.Default.getInstance();
      final List<ListDefinition> outList = new ArrayList<ListDefinition>();
      // Each loaded record becomes an EMailList or an AdvancedListDefinition in convertFromRecord,
      // so the returned list can mix both kinds in loader order.
      final List<ListDefRecord> defList = loader.loadAll(conn);
      for(final ListDefRecord def : defList)
      {
        outList.add(convertFromRecord(def));
      }
      return outList;
    }
    catch(final PersistenceException e)
    {
      throw new ListManagementException("Error loading List Definitions", e);
    }
  }

  @Override
  public List<ListDefinition> loadBySearch(final ListDefinitionSearch search, final Connection conn)
  {
    try
    {
      final ListDefRecordDbLoader loader = ListDefRecordDbLoader.Default.getInstance();
      final List<ListDefinition> outList = new ArrayList<ListDefinition>();
      // Same conversion as loadAll, applied only to the records the loader matches for the search.
      final List<ListDefRecord> defList = loader.loadBySearch(search, conn);
      for(final ListDefRecord def : defList)
      {
        outList.add(convertFromRecord(def));
      }
      return outList;
    }
    catch(final PersistenceException e)
    {
      throw new ListManagementException("Error loading List Definitions", e);
    }
  }

  @Override
  public void deleteById(final Id id, final Connection conn)
  {
    try
    {
      final ListDefRecordDbPersister persister = ListDefRecordDbPersister.Default.getInstance();
      persister.deleteById(id, conn);
    }
    catch(final PersistenceException e)
    {
      throw new ListManagementException("Error deleting List Definition ID:" + id, e);
    }
  }

  /**
   * Only the EMAIL type maps to EMailList; every other type, including a null type, becomes an
   * AdvancedListDefinition.
   */
  private ListDefinition convertFromRecord(final ListDefRecord listDefRec)
  {
    ListDefinition listDef = null;
    if(listDefRec.getType() == ListDefRecord.ListType.EMAIL)
    {
      listDef = new EMailList(listDefRec);
    }
    else
    {
      listDef = new AdvancedListDefinition(listDefRec);
    }
    return listDef;
  }

  @Override
  public ListDefinition copy(final Id id, final Connection conn)
  {
    // The loaded object itself becomes the copy: its record is renamed and given an unset id
    // below, and then it is saved as a new row.
    final ListDefinition copy = loadById(id, conn);

    // Load all criterion if needed
    if(!ListDefRecord.ListType.EMAIL.equals(copy.getListType()))
    {
      ((AdvancedListDefinition) copy).getListCriteria(conn);
    }

    // The generator is given the list definition table map, the name column and the original name,
    // so it can produce a name for the copy from those.
    final CopyStringGenerator g = new CopyStringGenerator(ListDefRecordDbMap.MAP, "name", copy.getName());
    try
    {
      // Create a proper name for the copy
      final String copyName = g.getNextValue();
      // The criteria were fetched above while the object still held the original id, before that
      // id is reset on the next line.
      copy.getListDefRecord().setName(copyName);

      // set the id to unset before the copy is persisted
      copy.getListDefRecord().setId(Id.UNSET_ID);

      // Copy is pointing to the same work contexts that original list definition was
      final List<WorkContextInfo> workContextInfoList = loadAssociatedWorkContexts(id, conn);
      // Mappings are read with the original id, and run() adds them with the id the copy holds
      // after its record is persisted.
      final List<Id> workContextsToAdd = new ArrayList<Id>(workContextInfoList.size());
      for(final WorkContextInfo ctxInfo : workContextInfoList)
      {
        workContextsToAdd.add(ctxInfo.getId());
      }

      // Persist the new Copy
      final PersistListTransaction tx = new PersistListTransaction(copy, null, workContextsToAdd);
      ConnectionManager.getDefaultInstance().performTransaction(tx, conn);

      return copy;
    }
    catch(PersistenceException | ValidationException e)
    {
      throw new ListManagementException("Error copying ListDefRecord:", e);
    }
  }

  @Override
  public void addWorkContextMapping(final Id listDefinitionId, final List<Id> workContextIds, final Connection conn)
  {
    try
    {
      final ListDefRecordDbPersister persister = ListDefRecordDbPersister.Default.getInstance();
      persister.addWorkContextMapping(listDefinitionId, workContextIds, conn);
    }
    catch(final PersistenceException e)
    {
      throw new ListManagementException("Error persisting ListDefRecord:", e);
    }
    catch(final ValidationException e)
    {
      throw new ListManagementException("Error validating ListDefRecord:", e);
    }

  }

  /**
   * Remove a list definition's work context mapping rows
   */
  @Override
  public void removeWorkContextMapping(final Id listDefinitionId, final List<Id> workContextIds, final Connection conn)
  {
    try
    {
      final ListDefRecordDbPersister persister = ListDefRecordDbPersister.Default.getInstance();
      persister.removeWorkContextMapping(listDefinitionId, workContextIds, conn);
    }
    catch(final PersistenceException e)
    {
      throw new ListManagementException("Error persisting ListDefRecord:", e);
    }
    catch(final ValidationException e)
    {
      throw new ListManagementException("Error validating ListDefRecord:", e);
    }
  }

  /**
   * Load a list definition's associated work context rows
   * 
   * @param listDefinitionId
   * 
   * @return A list of workcontexts associated with the list
   */
  @Override
  public List<WorkContextInfo> loadAssociatedWorkContexts(final Id listDefinitionId, final Connection conn)
  {
    try
    {
      final ListDefRecordDbLoader loader = ListDefRecordDbLoader.Default.getInstance();
      return loader.loadAssociatedWorkContexts(listDefinitionId, conn);
    }
    catch(final PersistenceException e)
    {
      throw new ListManagementException("Error persisting ListDefRecord:", e);
    }
  }

  /**
   * Persist a list definition, plus its criterion, plus add/remove work
   * contexts
   * 
   * @param advancedList
   *          the list to persist
   * @param workContextsToRemove
   *          the workcontext IDs to remove from the list definition
   * @param workContextsToAdd
   *          the workcontext IDs to add to the list definition
   * @param hasRecipientTypeChanged
   */
  @Override
  public void persistAdvancedList(final AdvancedListDefinition advancedList, final List<Id> workContextsToRemove,
      final List<Id> workContextsToAdd, final boolean hasRecipientTypeChanged, final Connection conn)
  {
    try
    {
      final PersistListTransaction tx = new PersistListTransaction(advancedList, workContextsToRemove,
          workContextsToAdd, hasRecipientTypeChanged);
      ConnectionManager.getDefaultInstance().performTransaction(tx, conn);
    }
    catch(ValidationException | PersistenceException e)
    {
      throw new ListManagementException("Error persisting ListDefRecord:", e);
    }
  }
  
  /**
   * Persist an e-mail list definition, plus add/remove work
   * contexts
   * 
   * @param eMailList
   *          the list to persist
   * @param workContextsToRemove
   *          the workcontext IDs to remove from the list definition
   * @param workContextsToAdd
   *          the workcontext IDs to add to the list definition
   * @param conn connection to db
   */
  @Override
  public void persistEmailList(final EMailList eMailList, final List<Id> workContextsToRemove,
      final List<Id> workContextsToAdd, final Connection conn) 
  {
    try
    {
      final PersistListTransaction tx = new PersistListTransaction(eMailList, workContextsToRemove,
        workContextsToAdd);
      ConnectionManager.getDefaultInstance().performTransaction(tx, conn);
    }
    catch(ValidationException | PersistenceException e)
    {
      throw new ListManagementException("Error persisting ListDefRecord:", e);
    }
  }

  /**
   * The transaction replaces the criterion's stored values and saves the owning record again; any
   * exception from it, checked or not, becomes a ListManagementException.
   */
  @Override
  public void persistCriterion(final ListCriterion criterion, final String[] criterionValues, final Connection con)
  {
    try
    {
      final AddCriterionTransaction tx = new AddCriterionTransaction(criterion, criterionValues);
      ConnectionManager.getDefaultInstance().performTransaction(tx, con);
    }
    catch(final Exception e)
    {
      throw new ListManagementException("Error Adding Criterion to list:", e);
    }
  }
  
  
  /**
   * Holds one list definition and the work context changes for it; run() does the whole save
   * inside the transaction it is given.
   */
  public class PersistListTransaction extends DatabaseTransaction
  {
    private final ListDefinition _listDef;
    private final List<Id> _workContextsToRemove;
    private final List<Id> _workContextsToAdd;
    /**
     * When true, an advanced list's old criteria are deleted and not recreated.
     */
    private final boolean _hasRecipientTypeChanged;

    public PersistListTransaction(final ListDefinition listDef, final List<Id> workContextsToRemove,
        final List<Id> workContextsToAdd)
    {
      this(listDef, workContextsToRemove, workContextsToAdd, false);
    }

    public PersistListTransaction(final ListDefinition listDef, final List<Id> workContextsToRemove,
        final List<Id> workContextsToAdd, final boolean hasRecipientTypeChanged)
    {
      super(PersistListTransaction.class.getName());
      _listDef = listDef;
      _workContextsToRemove = workContextsToRemove;
      _workContextsToAdd = workContextsToAdd;
      _hasRecipientTypeChanged = hasRecipientTypeChanged;
    }

    /**
     * The list is persisted before the mappings so that mappings use the id it has after saving.
     * Removals run before additions, and a null list of ids skips that step.
     */
    @Override
    public void run(final Connection con)
    {
      if(ListDefRecord.ListType.EMAIL.equals(_listDef.getListType()))
      {
        persistEmailList((EMailList) _listDef, con);
      }
      else
      {
        persistAdvancedList((AdvancedListDefinition) _listDef, con);
      }
      if(_workContextsToRemove != null)
      {
        removeWorkContextMapping(_listDef.getId(), _workContextsToRemove, con);
      }
      if(null != _workContextsToAdd)
      {
        addWorkContextMapping(_listDef.getId(), _workContextsToAdd, con);
      }
    }

    /**
     * convertToRecord saves the record first, so a new list has its id before the criteria are
     * written against it.
     */
    private void persistAdvancedList(final AdvancedListDefinition advancedList, final Connection conn)
    {
      convertToRecord(advancedList, ListDefRecord.ListType.ADVANCED, conn);

      try
      {
        final ListCriterionDbPersister lcPersister = ListCriterionDbPersister.Default.getInstance();
        final CriterionValueDbPersister valuePersister = CriterionValueDbPersister.Default.getInstance();
        // The criteria are fetched before the delete below, and the in-memory list is what gets
        // written back.
        final List<ListCriterion> lc = advancedList.getListCriteria(conn);
        // To update, simply delete all and recreate
        lcPersister.deleteByListDefId(advancedList.getId(), conn);
        if(canRecreateCritera())
        {
          for(final ListCriterion listCriterion : lc)
          {
            // Resetting the id makes each criterion persist as a new row, because its old row was
            // just deleted; its values are then saved under the id that persist gives it.
            listCriterion.setId(Id.UNSET_ID);
            listCriterion.setListDefinitionId(advancedList.getId());
            lcPersister.persist(listCriterion, conn);
            for(final String value : listCriterion.getValues())
            {
              final CriterionValue criterionValue = new CriterionValue();
              criterionValue.setValue(value);
              criterionValue.setListCriterionId(listCriterion.getId());
              valuePersister.persist(criterionValue, conn);
            }
          }
        }
      }
      catch(final PersistenceException | ValidationException e)
      {
        throw new ListManagementException("Error persisting ListDefinition", e);
      }
    }

    /**
     * Criteria are rewritten only when the recipient type is unchanged; otherwise the delete above
     * leaves the list with no criteria.
     */
    private boolean canRecreateCritera()
    {
      return !_hasRecipientTypeChanged;
    }

    private void persistEmailList(final EMailList eMailList, final Connection conn)
    {
      convertToRecord(eMailList, ListDefRecord.ListType.EMAIL, conn);
    }

    /**
     * The record rules are applied before persist, so they can change the refreshable flag on the
     * record being saved.
     */
    private void convertToRecord(final ListDefinition listDefinition, final ListDefRecord.ListType type, final Connection conn)
    {
      try
      {
        final ListDefRecordDbPersister persister = ListDefRecordDbPersister.Default.getInstance();

        enforceRefreshableRules(listDefinition, type);

        persister.persist(listDefinition.getListDefRecord(), conn);
      }
      catch(final PersistenceException e)
      {
        throw new ListManagementException("Error persisting ListDefRecord:", e);
      }
      catch(final ValidationException e)
      {
        throw new ListManagementException("Error validating ListDefRecord:", e);
      }
    }

    /**
     * The email rule runs first; the second rule only touches ADVANCED lists, so the two never
     * both act on one record.
     */
    private void enforceRefreshableRules(final ListDefinition listDefinition, final ListDefRecord.ListType type)
    {
      emailListsAreNotRefreshable(listDefinition, type);
      refreshableListsUsedbyUnstartedDeployments(listDefinition, type);
    }

    private void emailListsAreNotRefreshable(final ListDefinition listDefinition, final ListDefRecord.ListType type)
    {
      final ListDefRecord listDefRecord = listDefinition.getListDefRecord();
      if(listDefRecord.getIsRefreshable() && isEmailList(type))
      {
        // if email list, no concept of refreshability
        listDefRecord.setIsRefreshable(false);
      }
    }

    /**
     * Example: an existing advanced list stored as refreshable, with a deployment that has not
     * started, is saved with refreshable false; the flag is set back to true. A new list with an
     * unset id returns early and is left as given.
     */
    private void refreshableListsUsedbyUnstartedDeployments(final ListDefinition listDefinition,
        final ListDefRecord.ListType type)
    {
      final ListDefRecord listDefRecord = listDefinition.getListDefRecord();
      // rule needs to be applied to existing list definitions only
      if(false == isModifyExistingListDefinition(listDefRecord) )
      {
        return;
      }

      if(isAdvancedList(type)
          && isListDefinitionRefreshable(listDefinition.getId())
          && hasUnstartedDeployments(listDefinition.getId())
          && !listDefRecord.getIsRefreshable())
      {
        // if there is a deployment not started, and if list is
        // refreshable, then the user can not "unSet" refreshable
        listDefRecord.setIsRefreshable(true);
      }
    }

    /**
     * An id that is null or unset means the record has not been stored yet, so it is treated as
     * new.
     */
    private boolean isModifyExistingListDefinition(final ListDefRecord listDefRecord)
    {
      final Id listDefId = listDefRecord.getId();
      return (listDefId != null && listDefId.getIsSet());
    }

    /**
     * Reads the stored definition, not the in-memory one, so the check uses the saved flag from
     * before this save. It passes a null connection to loadById.
     */
    private boolean isListDefinitionRefreshable(final Id listDefinitionId)
    {
      boolean isRefreshable = false;
      final ListDefinition listDefinition = loadById(listDefinitionId, null);
      if(listDefinition != null)
      {
        isRefreshable = listDefinition.getIsRefreshable();
      }
      return isRefreshable;
    }
    
    private boolean isEmailList(final ListDefRecord.ListType type)
    {
      return ListDefRecord.ListType.EMAIL.equals(type);
    }

    private boolean isAdvancedList(final ListDefRecord.ListType type)
    {
      return ListDefRecord.ListType.ADVANCED.equals(type);
    }

    /**
     * A null or unset id returns false without querying the mapping loader.
     */
    private boolean hasUnstartedDeployments(Id listDefId)
    {
      boolean hasUnstartedDeployments = false;
      if(listDefId == null || listDefId.isSet() == false)
      {
        return hasUnstartedDeployments;
      }
      
      try
      {
        ListDefinitionMappingDbLoader loader = ListDefinitionMappingDbLoader.Default.getInstance();
        hasUnstartedDeployments = loader.hasUnstartedDeployments(listDefId);
      }
      catch(final PersistenceException e)
      {
        throw new ListManagementException("failed to count number of unstarted deployments", e);
      }
      return hasUnstartedDeployments;
    }
  }
  
  /**
   * Replaces a criterion's values: existing values are deleted when the criterion has an id, and
   * then the criterion and each non-empty value are saved.
   */
  private class AddCriterionTransaction extends DatabaseTransaction
  {
    private final ListCriterion _criterion;

    private final String[] _criterionValues;

    public AddCriterionTransaction(final ListCriterion criterion, final String[] criterionValues)
    {
      super(AddCriterionTransaction.class.getName());
      _criterion = criterion;
      _criterionValues = criterionValues;
    }

    @Override
    public void run(final Connection con) throws PersistenceException, ValidationException
    {
      final Id criterionId = _criterion.getId();

      boolean alreadyExists;
      // A criterion with an unset id has no stored values, so the value delete is skipped and
      // persist writes it as new.
      alreadyExists = criterionId != null;
      if(alreadyExists && criterionId.isSet())
      {
        final CriterionValueDbPersister p = CriterionValueDbPersister.Default.getInstance();
        p.deleteByCriteriaId(criterionId, con);
      }
      final ListCriterionDbPersister p = ListCriterionDbPersister.Default.getInstance();
      p.persist(_criterion, con);
      // Empty entries are skipped. The stored value is trimmed, but the criterion object receives
      // the value as passed in.
      for(final String value : _criterionValues)
      {
        if(StringUtil.notEmpty(value))
        {
          final CriterionValue criterionValue = new CriterionValue();
          criterionValue.setListCriterionId(_criterion.getId());
          criterionValue.setValue(value.trim());
          CriterionValueDbPersister.Default.getInstance().persist(criterionValue, con);
          _criterion.addValue(value);
        }
      }
      // Runs after the values are written, inside the same transaction, with the list definition
      // id taken from the criterion.
      updateDTModified(_criterion.getListDefinitionId(), con);
    }
  }

  /**
   * Loads the list definition record and persists it with no changes. The save itself is the only
   * step, so any change to the stored row comes from the persister.
   */
  private void updateDTModified(final Id listDefId, final Connection con) throws PersistenceException,
      ValidationException
  {
    final ListDefRecord listDef = ListDefRecordDbLoader.Default.getInstance().loadById(listDefId, con);
    ListDefRecordDbPersister.Default.getInstance().persist(listDef, con);
  }

  @Override
  public void deleteCriterion(final Id listDefId, final Id criterionId, final Connection con)
  {
    try
    {
      final DeleteCriterionTransaction tx = new DeleteCriterionTransaction(listDefId, criterionId);
      ConnectionManager.getDefaultInstance().performTransaction(tx, con);
    }
    catch(final Exception e)
    {
      throw new ListManagementException("Error Deleting Criterion:", e);
    }
  }

  /**
   * Deletes one criterion by its id and then saves the given list definition record again; the two
   * ids are not checked against each other.
   */
  private class DeleteCriterionTransaction extends DatabaseTransaction
  {
    private final Id _listDefId;

    private final Id _criterionId;

    public DeleteCriterionTransaction(final Id listDefId, final Id criterionId)
    {
      super(DeleteCriterionTransaction.class.getName());
      _listDefId = listDefId;
      _criterionId = criterionId;
    }

    @Override
    public void run(final Connection con) throws PersistenceException, ValidationException
    {
      ListCriterionDbPersister.Default.getInstance().deleteById(_criterionId, con);
      updateDTModified(_listDefId, con);
    }

  }
  
  /**
   * Return recipient count for lists and refreshable criteria.
   * @param lDIdList 
   * @param scrubbingLevel
   * @param deploymentOptions
   * @return a list of ListDefinitionMemberCount beans wrapping the count information
   * @exception PersistenceException
   */
  @Override
  public List<ListDefinitionMemberCount> getNumberOfRecipients(List<Id> lDIdList,
                              DeployableInstrument.DuplicationTolerance scrubbingLevel,
                              DeployableInstrument.DeploymentOptions[] deploymentOptions) throws PersistenceException
  {
    // Counts come from the loader first. Only entries flagged refreshable are counted again below,
    // and the others keep the loader's number.
    ListDefRecordDbLoader loader = ListDefRecordDbLoader.Default.getInstance();
    List<ListDefinitionMemberCount> countList = loader.getNumberOfRecipients(lDIdList, scrubbingLevel, deploymentOptions);
    
    for(ListDefinitionMemberCount countEntry : countList)
    {
      if(countEntry.getRefreshable())
      {
        // Only refreshable entries are cast to AdvancedListDefinition. The save rules always clear
        // refreshable on email records, so this cast applies to advanced lists. A null connection
        // is passed to loadById.
        AdvancedListDefinition refreshableList = (AdvancedListDefinition) loadById(countEntry.getListDefId(), null);
        AdvancedMLMemberManager memberMgr =
          (AdvancedMLMemberManager) MaterializedListMemberManagerFactory.getInstance(refreshableList.getTypeKey());
        Integer newCount =
          memberMgr.countMembers(refreshableList, scrubbingLevel, deploymentOptions);
        // Set the new count on the object
        countEntry.setMemberCount(newCount);
      }
    }
    return countList;
  }
}
