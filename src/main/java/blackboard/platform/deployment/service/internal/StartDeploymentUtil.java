package blackboard.platform.deployment.service.internal;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.ResponseException;
import blackboard.platform.deployment.service.InternalResponseManager;
import blackboard.platform.deployment.service.InternalResponseManagerFactory;
import blackboard.platform.deployment.service.impl.DeploymentException;
import blackboard.platform.deployment.service.impl.InstrumentUtils;
import blackboard.platform.listmanager.AdvancedListDefinition;
import blackboard.platform.listmanager.ListDefinition;
import blackboard.platform.listmanager.ListDefinitionMapping;
import blackboard.platform.listmanager.MaterializedList;
import blackboard.platform.listmanager.RecipientList;
import blackboard.platform.listmanager.RecipientListMapping;
import blackboard.platform.listmanager.service.ListDefinitionManager;
import blackboard.platform.listmanager.service.ListDefinitionManagerFactory;
import blackboard.platform.listmanager.service.ListDefinitionMappingDbLoader;
import blackboard.platform.listmanager.service.ListDefinitionMappingDbPersister;
import blackboard.platform.listmanager.service.RecipientListDbLoader;
import blackboard.platform.listmanager.service.RecipientListMappingDbLoader;
import blackboard.platform.listmanager.service.RecipientListMappingDbPersister;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Utility functions for starting a deployment
 */
public class StartDeploymentUtil
{
  /**
   * The bundle name.
   */
  public static final String BUNDLE = "clp_instrument_core";

  /**
   * Utility class to return the generated responses and lists for a new deployment
   */
  public static class Result
  {
    /**
     * The three lists are held by reference, so callers share and can modify the same instances
     * the generator filled.
     */
    private final List<Response> _responses;
    private final List<Id> _matListIds;
    private final List<Id> _previousMatListIds;

    public Result(List<Response> responses, List<Id> matListIds, List<Id> previousMatListIds)
    {
      _responses = responses;
      _matListIds = matListIds;
      _previousMatListIds = previousMatListIds;
    }

    public List<Response> getResponses()
    {
      return _responses;
    }

    public List<Id> getMatListIds()
    {
      return _matListIds;
    }

    public List<Id> getPreviousMatListIds()
    {
      return _previousMatListIds;
    }
  }

  /**
   * Generate new responses for the parent deployment.
   *
   * @param deployment the deployment
   * @param con        the connection
   * @return the result containing the responses and a list of dist lists
   */
  public static Result generateResponsesNew(Deployment deployment, Connection con)
  {
    // Filled in place by the helpers below; on a ResponseException whatever was collected so far
    // is still returned.
    List<Response> responses = new ArrayList<Response>();
    List<Id> matListIds = new ArrayList<Id>();
    List<Id> previousMatListIds = new ArrayList<Id>();

    try
    {
      // Loaded once and reused for both list collection and response generation so the two decide
      // the instrument kind the same way.
      DeployableInstrument instr = InstrumentUtils.getInstrumentforDeployment(deployment);

      // Evaluation instruments have a valid work context id
      if (Id.isValidPkId(instr.getWorkContextId()))
      {
        // Get the materialized distribution lists using list definitions selected with the deployment
        getMaterializedListsForDeployment(deployment, con, true, matListIds, previousMatListIds);
      } else
      {
        // Otherwise use the lists of email addresses
        getEmailListsForDeployment(deployment, con, matListIds, previousMatListIds);
      }

      // Generate responses with list credentials and other initial response data
      generateResponses(deployment, instr, matListIds, previousMatListIds, con, responses);

      // Set send time in recipient list mappings for the deployment (empty send time denotes lists not used at last start)
      setRecipientListSendTimes(deployment);
    }
    catch (ResponseException e)
    {
      // Response failures are only logged, so a start can succeed with fewer responses; every
      // other failure aborts the start with a DeploymentException.
      LogServiceFactory.getInstance().logError("Could not generate responses", e);
    }
    catch (Exception err)
    {
      throw new DeploymentException("Error generating responses for deployment [" +
                                    deployment.getId() + "]", err);
    }

    // Never null: empty lists mean no lists were mapped or an earlier step failed.
    return new Result(responses, matListIds, previousMatListIds);
  }

  /**
   * Generate new responses for all child deployments.
   */
  public static List<Response> generateChildResponses(Result parentGenerationResult,
                                                      Deployment deployment,
                                                      DeployableInstrument parentInstrument,
                                                      Connection con)
  {
    try
    {
      // Children reuse the parent's lists rather than collecting their own, so the parent result
      // must be generated first.
      List<Id> matListIds = parentGenerationResult.getMatListIds();
      List<Id> previousMatListIds = parentGenerationResult.getPreviousMatListIds();
      List<Deployment> childDeployments = InternalDeploymentManagerFactory.getInstance().getChildDeployments(deployment.getId());

      List<Response> responses = new ArrayList<Response>();
      // With no child deployments this returns an empty list.
      for (Deployment childDeployment : childDeployments)
      {
        // Each child gets responses built with the parent instrument, not one looked up for the
        // child.
        generateResponses(childDeployment, parentInstrument, matListIds, previousMatListIds, con, responses);
      }

      return responses;
    }
    catch (Exception err)
    {
      throw new DeploymentException("Error generating child responses for deployment [" +
                                    deployment.getId() + "]", err);
    }
  }

  /**
   * Go through the ListDefinitionMappings and:
   * 1. Create materialized lists for the list definitions if no materialized list has been created yet or
   *    the list definition is refreshable.
   * 2. Remove ListDefinitionMappings after above refresh and insert value in RecipientListMapping
   */
  private static void getMaterializedListsForDeployment(Deployment deployment,
                                                        Connection con,
                                                        boolean canMaterializeIfRefreshable,
                                                        List<Id> matListIds,
                                                        List<Id> previousMatListIds)
      throws Exception
  {
    // Lists with a send time were already used at a previous start
    List<RecipientListMapping> mLMappings = RecipientListMappingDbLoader.Default.getInstance().loadMappingsByDeploymentId(deployment.getId(), con);
    // Must run before the list definitions are processed so the duplicate check below sees lists
    // already mapped to this deployment.
    for (RecipientListMapping mapping : mLMappings)
    {
      Id matListId = mapping.getRecipientListId();
      // A null send time marks a list added since the last start; one with a send time was already
      // sent to.
      if (mapping.getSendTime() == null)
      {
        matListIds.add(matListId);
      }
      else
      {
        previousMatListIds.add(matListId);
      }
    }

    // Get list definitions associated with the deployment or materialize new lists if requested
    List<ListDefinitionMapping> lDMappings = ListDefinitionMappingDbLoader.Default.getInstance().loadByDeploymentId(deployment.getId(), con);
    ListDefinitionManager lDMgr = ListDefinitionManagerFactory.getInstance();
    for (ListDefinitionMapping mapping : lDMappings)
    {
      // Find the ListDefinition
      Id listDefId = mapping.getListDefinitionId();
      ListDefinition listDef = lDMgr.loadById(listDefId, con);

      // Retrieve the materialized list, versioning it, as necessary.
      MaterializedList latest = listDef.getCurrentMaterializedList();
      // A null id means the definition was never materialized; otherwise a new version is made
      // only when refreshing is allowed and the definition is refreshable.
      if (latest.getId() == null || canRefreshDistributionList(canMaterializeIfRefreshable, listDef.getIsRefreshable()))
      {
        if (listDef instanceof AdvancedListDefinition)
        {
          ((AdvancedListDefinition)listDef).materialize(generateUniqueVersionName(listDef),
                                                        null,
                                                        con);
        }
        else
        {
          // Only advanced definitions can be materialized here, so an unmaterialized email list
          // definition stops the start.
          throw new DeploymentException("Email List Definition [" + listDef.getName() +
                                        "] does not have any materialized lists");
        }
      }

      // If the ListDefinitionMapping is pointing to a srcListId that's already in responses or previousList then we
      // don't need to associate it (i.e. avoid duplicate responses).
      Id matListId = listDef.getCurrentMaterializedList().getId();
      // Skipping an id already collected prevents two sets of responses for the same list.
      if (!(matListIds.contains(matListId) || previousMatListIds.contains(matListId)))
      {
        matListIds.add(matListId);

        // The definition mapping is replaced by a recipient list mapping with no send time, so the
        // next start sees it through the recipient list mappings.
        convertListDefToMaterializedList(deployment, listDef, con);
      }
      else
      {
        String msg = "Removing listDef " + listDef.getId().toExternalString() +
              " from deployment because the newest version is already associated with this deployment";
        LogServiceFactory.getInstance().logWarning(msg);
        // The definition mapping is dropped either way, so each definition is consumed once per
        // start.
        removeListDefFromDeployment(deployment, listDef, con);
      }
    }
  }

  /**
   * Collect the materialized list ids of the lists of email addresses. Puts the list in matListIds or
   * previousMatListIds based on whether the RecipientListMapping already has a send time.
   * Does not pickup sublists for a list of lists.
   *
   * @param deployment the deployment
   * @param con        the connection
   * @param matListIds the resulting list of non-previous materialized list ids
   * @param previousMatListIds the resulting list of previous materialized list ids
   * @throws Exception on failure
   */
  private static void getEmailListsForDeployment(Deployment deployment,
                                                 Connection con,
                                                 List<Id> matListIds,
                                                 List<Id> previousMatListIds)
      throws Exception
  {
    List<RecipientListMapping> mLMappings = RecipientListMappingDbLoader.Default.getInstance().loadMappingsByDeploymentId(deployment.getId(), con);
    for (RecipientListMapping mapping : mLMappings)
    {
      // Find the recipient list
      Id matListId = mapping.getRecipientListId();
      RecipientList list = RecipientListDbLoader.Default.getInstance().loadById(matListId, con);

      // Skip sublists, which have a parent list definition
      Id parentListDefId = list.getParentListDefinitionId();
      // Only top-level lists are collected; sublists carry a valid parent list definition id and
      // are skipped.
      if (!Id.isValidPkId(parentListDefId))
      {
        if (mapping.getSendTime() == null)
        {
          matListIds.add(matListId);
        }
        else
        {
          previousMatListIds.add(matListId);
        }
      }
    }
  }

  /**
   * Remove the list definition mapping and create a recipient list mapping.
   */
  private static void convertListDefToMaterializedList(Deployment deployment,
                                                       ListDefinition listDef,
                                                       Connection con)
      throws PersistenceException, ValidationException
  {
    RecipientListMappingDbPersister recipientListPersister = RecipientListMappingDbPersister.Default.getInstance();

    // Associate the materialized list with the deployment.
    RecipientListMapping materializedListMapping = new RecipientListMapping(listDef.getCurrentMaterializedList().getId(), deployment.getId());
    // The new mapping is persisted before the definition mapping is deleted, so a failure between
    // the two leaves the definition still attached rather than losing it.
    recipientListPersister.persist(materializedListMapping, con);

    // Remove the listDefinitionMapping.
    removeListDefFromDeployment(deployment, listDef, con);
  }

  /**
   * Remove the association between the list definition and the deployment.
   */
  private static void removeListDefFromDeployment(Deployment deployment,
                                                  ListDefinition listDef,
                                                  Connection con)
      throws PersistenceException
  {
    ListDefinitionMappingDbPersister listDefPersister = ListDefinitionMappingDbPersister.Default.getInstance();
    listDefPersister.delete(deployment.getId(), listDef.getId(), con);
  }

  /**
   * Builds a unique version name for a newly materialized list from the list name and the current time.
   */
  private static String generateUniqueVersionName(ListDefinition listDef)
  {
    // For a list named "Staff" this gives e.g. "Staff 1700000000000"; two materializations in the
    // same millisecond would share a name.
    return listDef.getName() + " " + System.currentTimeMillis();
  }

  /**
   * Returns if an existing materialized distribution list can be refreshed.
   */
  private static boolean canRefreshDistributionList(boolean canMaterializeIfRefreshable,
                                                    boolean isRefreshable)
  {
    return canMaterializeIfRefreshable && isRefreshable;
  }

  /**
   * Appends to responses instead of returning a new list so parent and child calls can accumulate
   * into one result.
   */
  private static void generateResponses(Deployment deployment,
                                        DeployableInstrument instrument,
                                        List<Id> matListIds,
                                        List<Id> previousMatListIds,
                                        Connection con,
                                        List<Response> responses)
  {
    // Generate responses
    InternalResponseManager responseMgr = InternalResponseManagerFactory.getInstance("Caliper");

    // Evaluation instruments have a valid work context id
    if (Id.isValidPkId(instrument.getWorkContextId()))
    {
      // Create responses for lists based on matListIds
      responses.addAll(responseMgr.createResponsesForAdvancedMLs(deployment,
                                                                 matListIds,
                                                                 previousMatListIds,
                                                                 instrument.getDuplicationTolerance(deployment),
                                                                 instrument.getDeploymentOptions(),
                                                                 con));
    }

    // Email and criteria responses are created for every instrument, after the advanced ones for
    // evaluation instruments.
    responses.addAll(responseMgr.createResponsesForEMailMLs(deployment, matListIds, previousMatListIds, con));
    responses.addAll(responseMgr.createResponsesForCriteria(deployment, con));
  }

  /**
   * Update the send times of the deployment's recipient list mappings to the current time.
   * The empty send time denotes mappings not used at last start.
   */
  private static void setRecipientListSendTimes(Deployment deployment)
      throws PersistenceException
  {
    RecipientListMappingDbPersister persister = RecipientListMappingDbPersister.Default.getInstance();
    // Stamps every mapping of the deployment, so this must follow response generation, which uses
    // null send times to tell new lists from previous ones.
    persister.updateSendTimes(deployment.getId(), Calendar.getInstance());
  }
}
