/*
 * Implements the deployment service. Reads go through DeploymentDbLoader, and create and update
 * fill in message defaults from the deployment's instrument before persisting. Move, stop, copy
 * and remove run as DatabaseTransaction subclasses handed to the default ConnectionManager. Most
 * public methods turn any failure into the unchecked DeploymentException; the released-deployment
 * lookups use PersistenceRuntimeException instead. Create, update, stop, copy and remove all
 * resolve a DeployableInstrument from the deployment's instrument type and collection key, and
 * throw when none matches. Criteria are saved only while a deployment has Created status, and are
 * diffed against stored rows so unchanged ones are left alone.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.UnsetId;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.metadata.FileRelationship;
import blackboard.persist.metadata.impl.BaseFileRelationship;
import blackboard.persist.role.impl.PortalRoleDbMap;
import blackboard.persist.util.CopyStringGenerator;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentContact;
import blackboard.platform.deployment.DeploymentReminder;
import blackboard.platform.deployment.Instrument;
import blackboard.platform.deployment.service.DeploymentCopyVisitor;
import blackboard.platform.deployment.service.DeploymentCopyVisitorFactory;
import blackboard.platform.deployment.service.DeploymentCriteria;
import blackboard.platform.deployment.service.DeploymentCriterion;
import blackboard.platform.deployment.service.DeploymentManager;
import blackboard.platform.deployment.service.DeploymentManagerFactory;
import blackboard.platform.deployment.service.InstrumentManager;
import blackboard.platform.deployment.service.InstrumentManagerFactory;
import blackboard.platform.deployment.service.InternalResponseManager;
import blackboard.platform.deployment.service.InternalResponseManagerFactory;
import blackboard.platform.deployment.service.internal.DeploymentDbLoader;
import blackboard.platform.deployment.service.internal.DeploymentDbPersister;
import blackboard.platform.deployment.service.internal.DeploymentReport;
import blackboard.platform.deployment.service.internal.InternalDeploymentManager;
import blackboard.platform.deployment.util.DeploymentFileUtil;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.announcement.DeploymentAnnouncementHandler;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.listmanager.ListDefinitionMapping;
import blackboard.platform.listmanager.RecipientListMapping;
import blackboard.platform.listmanager.service.ListDefinitionMappingDbLoader;
import blackboard.platform.listmanager.service.ListDefinitionMappingDbPersister;
import blackboard.platform.listmanager.service.MaterializedListDbPersister;
import blackboard.platform.listmanager.service.RecipientListMappingDbLoader;
import blackboard.platform.listmanager.service.RecipientListMappingDbPersister;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.reporting.DeploymentBundleAssociation;
import blackboard.platform.reporting.service.BundleAssociationManager;
import blackboard.platform.reporting.service.BundleAssociationManagerFactory;
import blackboard.platform.reporting.service.ReportBundleExecutorFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeploymentManagerImpl implements DeploymentManager, InternalDeploymentManager
{

  /**
   * Resource bundle name used in two places: the default feedback texts in setupMessageDefaults
   * and the missing-instrument error in loadDeployableInstrument.
   */
  protected static final String BUNDLE = "clp_instrument_core";
  /**
   * Placeholder for an email subject or message. setupMessageDefaults treats a value equal to this
   * like an empty one and replaces it when a default applies. It writes the placeholder itself
   * when the value is empty and no default applies.
   */
  private static final String DEFAULT_EMAIL_TEXT = "[not set]";

  /**
   * @see DeploymentManager#getDeployments(String, Id)
   */
  public List<Deployment> getDeployments(String deploymentMappingKey, Id contextId)
  {
    try
    {
      DeploymentDbLoader loader = DeploymentDbLoader.Default.getInstance();
      return loader.loadByDeploymentCollectionKey(deploymentMappingKey, contextId, null);
    }
    catch (Exception e)
    {
      // Checked and runtime failures alike become DeploymentException, so callers deal with one
      // unchecked type.
      throw new DeploymentException(e);
    }
  }

  public List<Deployment> loadBySearch(String instrumentKey, Id contextId, DeploymentDefSearch search)
  {
    try
    {
      // Search variant of the lookup above. The instrument key and context narrow the result, and
      // DeploymentDefSearch carries the remaining filters to the loader.
      return DeploymentDbLoader.Default.getInstance().loadBySearch(instrumentKey, contextId, search, null);
    }
    catch (Exception e)
    {
      throw new DeploymentException(e);
    }
  }
  
  /**
   * @see DeploymentManager#getDeploymentsInContext(
   *       blackboard.persist.Id)
   */
  @Override
public List<Deployment> getDeploymentsInContext(Id contextId)
  {
    try
    {
      DeploymentDbLoader depLoader = DeploymentDbLoader.Default.getInstance();
      return depLoader.loadByContextId(contextId, null);
    }
    catch (Exception e)
    {
      throw new DeploymentException(e);
    }
  }

  /**
   * Retrieve a Deployment for the given deploymentId.  If there is no entry
   * for the given id, null is returned.
   *
   * @param id The Id of the Deployment to retrieve.
   * @return The Deployment for the given id.
   */
  @Override
public Deployment getDeployment(Id id)
  {
    try
    {
      return DeploymentDbLoader.Default.getInstance().loadById(id, null);
    }
    catch (KeyNotFoundException e)
    {
      // A missing key is the one failure reported as null rather than an exception.
      // RemoveDeploymentsTransaction checks for this null before adding the deployment.
      return null;
    }
    catch (Exception e)
    {
      throw new DeploymentException(e);
    }
  }

  /**
   * This will retrieve a <code>Deployment</code> that matches the passed in
   * criteria. It is intended to be used when you should only be getting a 
   * single deployment.
   */
  @Override
public Deployment getDeployment(String name, String instrumentType, String collectionKey, Id workContextId) throws DeploymentException
  {
    try
    {
      return DeploymentDbLoader.Default.getInstance().load(name, instrumentType, collectionKey, workContextId, null);
    }
    catch (Exception e)
    {
      // Wraps every failure, including the case where the loader cannot settle on one deployment,
      // with a message naming the lookup inputs.
      throw new DeploymentException("Could not get deployment for name: " + name + ", instrument type: " + instrumentType + ", workContextId: " + workContextId, e);
    }
  }

  /**
   * @see DeploymentManager#createDeployment(Deployment)
   */
  @Override
public void createDeployment(Deployment deployment)
  {
    try
    {
      // Called only for its check, and the returned instrument is discarded. If the type and
      // collection key do not resolve to a DeployableInstrument, a DeploymentException is thrown
      // before anything is persisted.
      loadDeployableInstrument(deployment);
      // Status is forced to Created whatever the caller set. Created is the only status under
      // which saveDeploymentCriteria accepts criteria.
      deployment.setStatus(Deployment.Status.Created);
      //ensure that emails and other messages are properly set
      setupMessageDefaults(deployment);
      //insert into the database
      DeploymentDbPersister.Default.getInstance().persist(deployment, null);
    }
    catch (Exception e)
    {
      throw new DeploymentException("Error encountered creating deployment", e);
    }
  }

  @Override
  public void updateDeployment(Deployment deployment)
  {
    try
    {
      // Same instrument check as createDeployment, but the status the caller set is kept.
      loadDeployableInstrument(deployment);
      setupMessageDefaults(deployment);
      // Validation runs after defaults are filled in, so a deployment with empty messages can
      // still pass once the defaults exist.
      deployment.validate();
      DeploymentDbPersister.Default.getInstance().persist(deployment, null);
    }
    catch (Exception e)
    {
      throw new DeploymentException(e);
    }
  }
  
  /**
   * @see DeploymentManager#saveDeploymentCriteria(DeploymentCriteria)
   */
  @Override
public void saveDeploymentCriteria(DeploymentCriteria criteria)
  {
    // Criteria may only change before a deployment starts. Any other status is rejected with
    // PersistenceRuntimeException, not DeploymentException, before validation runs.
    if(criteria.getDeployment().getStatus() != Deployment.Status.Created)
    {
      String msg = "This operation is not permitted on this deployment" +
                   "s that have a status of ";
      throw new PersistenceRuntimeException(msg + criteria.getDeployment().getStatus().name());
    }

    try
    {
      // Both checks must pass before anything touches the database; a ValidationException here
      // leaves stored criteria as they were.
      criteria.validate();
    }
    catch(ValidationException e)
    {
      throw new DeploymentException(e);
    }
    
    persistDeploymentCriteria(criteria);
  }
  
  /**
   * @see DeploymentManager#loadDeploymentCriteria(Deployment)
   */
  @Override
public DeploymentCriteria loadDeploymentCriteria(Deployment deployment)
  {
    List<DeploymentCriterion> criteria = DeploymentCriterionDAO.getInstance().loadByDeploymentId(deployment.getId());
    // Pairs the deployment object with its stored criteria rather than loading the deployment
    // again by id.
    return new DeploymentCriteria(deployment, criteria);
  }
  
  /**
   * @see DeploymentManager#loadDeploymentCriteria(Id)
   */
  @Override
public List<DeploymentCriterion> loadDeploymentCriteria(Id deploymentId)
  {
    return DeploymentCriterionDAO.getInstance().loadByDeploymentIdWithTransientFields(deploymentId);
  }

  /**
   * @see DeploymentManager#moveDeployments(String, blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
public void moveDeployments(String forInstrumentKey, Id sourceWorkContextId, Id targetWorkContextId)
  {
    try
    {
      // Collection key and source context select the deployments. When nothing matches, no
      // transaction is opened at all.
      List<Deployment> deployments = getDeployments(forInstrumentKey, sourceWorkContextId);
      if (deployments != null && deployments.size() > 0)
      {
        MoveDeploymentsTransaction tx = new MoveDeploymentsTransaction(deployments, targetWorkContextId);
        ConnectionManager.getDefaultInstance().performTransaction(tx);
      }
    }
    catch (Exception e)
    {
      // A DeploymentException from getDeployments or the transaction is wrapped again here, not
      // rethrown as is.
      throw new DeploymentException(e);
    }
  }

  /**
   * @see DeploymentManager#removeDeployment(Id)
   */
  @Override
public void removeDeployment(Id deploymentId)
  {
    try
    {
      // The true flag makes the transaction treat the id as a deployment id, so it removes that
      // deployment and its child deployments.
      RemoveDeploymentsTransaction tx = new RemoveDeploymentsTransaction(deploymentId, true);
      ConnectionManager.getDefaultInstance().performTransaction(tx);
    }
    catch (Exception e)
    {
      throw new DeploymentException(e);
    }
  }

  /**
   * @see DeploymentManager#removeDeployments(String, Id)
   */
  @Override
public void removeDeployments(String deploymentMappingKey, Id contextId)
  {
    try
    {
      // Removes every deployment the loader returns for this collection key in this context; child
      // deployments are only added in the single-id mode.
      RemoveDeploymentsTransaction tx = new RemoveDeploymentsTransaction(deploymentMappingKey, contextId);
      ConnectionManager.getDefaultInstance().performTransaction(tx);
    }
    catch (Exception e)
    {
      throw new DeploymentException(e);
    }
  }

  /**
   * @see DeploymentManager#removeAllDeploymentsInContext(Id)
   */
  @Override
public void removeAllDeploymentsInContext(Id contextId)
  {
    try
    {
      // The false flag makes the id a context id, so every deployment getDeploymentsInContext
      // returns for it is removed.
      RemoveDeploymentsTransaction tx = new RemoveDeploymentsTransaction(contextId, false);
      ConnectionManager.getDefaultInstance().performTransaction(tx);
    }
    catch (Exception e)
    {
      throw new DeploymentException(e);
    }
  }

  /**
   * 
   * @see DeploymentManager#startDeployment(Id)
   */
  @Override
public DeploymentReport startDeployment(Id deploymentId)
  {
    try
    {
      return DeploymentStarter.getInstance(deploymentId).startDeployment();
    }
    catch(Exception e)
    {
      // The error is logged before rethrowing, whichever branch follows.
      LogServiceFactory.getInstance().logError("Exception starting deployment", e);
      
      // A DeploymentException from the starter is rethrown unchanged so it is not nested inside
      // another one; anything else is wrapped.
      if (e instanceof DeploymentException)
      {
        throw (DeploymentException)e;
      }
      else
      {
        throw new DeploymentException(e);
      }
    }
  }

  /**
   * 
   * @see DeploymentManager#addDeploymentResponses(Id)
   */
  @Override
public DeploymentReport addDeploymentResponses(Id deploymentId)
  {
    try
    {
      // Same starter as startDeployment, used to add responses to a deployment that is already
      // running, with the same log-then-rethrow handling below.
      return DeploymentStarter.getInstance(deploymentId).addExtraResponses();
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Exception adding responses to deployment", e);

      if (e instanceof DeploymentException)
      {
        throw (DeploymentException)e;
      }
      else
      {
        throw new DeploymentException(e);
      }
    }
  }

  /**
   * @see DeploymentManager#stopDeployment(Id)
   */
  @Override
public void stopDeployment(Id deploymentId)
  {
    try
    {
      // The transaction marks the deployment and its children Complete and cleans up after them;
      // see StopDeploymentTransaction.
      StopDeploymentTransaction tx = new StopDeploymentTransaction(deploymentId);
      ConnectionManager.getDefaultInstance().performTransaction(tx);
    }
    catch (Exception e)
    {
      throw new DeploymentException(e);
    }
  }

  /**
   * @see DeploymentManager#createUniqueInstrumentKey()
   */
  @Override
public String createUniqueInstrumentKey()
  {
    // The key comes from UuidFactory alone; it is not checked against stored instrument keys.
    return UuidFactory.createUuid();
  }

  /**
   * @see DeploymentManager#copyDeployment(Id)
   */
  @Override
public Deployment copyDeployment(Id deploymentId)
  {
    try
    {
      CopyDeploymentTransaction tx = new CopyDeploymentTransaction(deploymentId);
      ConnectionManager.getDefaultInstance().performTransaction(tx);
      // The copy is read only after performTransaction returns; if the transaction throws, the
      // catch below wraps the error and no copy is returned.
      return tx.getCopy();
    }
    catch (Exception e)
    {
      throw new DeploymentException(e);
    }
  }

  /**
   * @see DeploymentManager#mapCriteriaToCourse.
   */
  @Override
public void mapCriteriaToCourse(Id courseId, Connection con) throws ConnectionNotAvailableException, PersistenceException, SQLException
  {
    // Runs the named external modification query on the caller's connection with the course id
    // bound to course_pk1. Commit and connection handling stay with the caller, and SQL and
    // persistence errors propagate unwrapped, as declared.
    ExternalModificationQuery query =   
                    ExternalQueryFactory.getInstance().loadModify("deployment/restore_course/restore.criteria");
    query.setValue("course_pk1", courseId);
    query.run(con);
  }
  
  /**
   * @see DeploymentManager#getChildDeployments(Id)
   */
  @Override
  public List<Deployment> getChildDeployments(Id deploymentId)
  {
    try
    {
      // Loads deployments whose parent is the given deployment; the stop and remove transactions
      // use the same loader method to reach children.
      return DeploymentDbLoader.Default.getInstance().loadChildDeployments(deploymentId, null);
    }
    catch (Exception e)
    {
      throw new DeploymentException(e);
    }
  } 

  /**
   * Removes all unfulfilled responses (users without attempts) for a specified deployment.
   * @param forDeploymentId the deployment id to remove the responses for
   */
  private void removeAllUnfulfilledResponses(Id forDeploymentId)
  {
    // Uses the response manager registered under "Caliper" and passes null for the connection
    // argument, so this does not run on a transaction's connection.
    InternalResponseManagerFactory.getInstance("Caliper").deleteUnusedResponses(forDeploymentId, null);
  }                                                    


  /**
   * Saves the deployment criteria to the database, deleting stored criteria that are no longer present
   * and only inserting records that do not already exist.
   * @param deploymentCriteria the deployment criteria to be saved.
   */
  private void persistDeploymentCriteria(DeploymentCriteria deploymentCriteria)
  {
    // Works out the difference in memory, then issues one delete per dropped criterion and one
    // persist per new one.
    DeploymentCriterionDAO dao = DeploymentCriterionDAO.getInstance();
    
    Id deploymentId = deploymentCriteria.getDeployment().getId();
    //Reduce DB trips by holding the criteria for the deployment from the db and in memory for comparison
    Set<DeploymentCriterion> deleted = new HashSet<DeploymentCriterion>(dao.loadByDeploymentId(deploymentId));
    // Example: stored {A, B, C} and wanted {B, C, D}. The loop below removes B and C from both
    // sets, leaving deleted = {A} and unsaved = {D}, so A is deleted by id and D is inserted.
    // Matching relies on DeploymentCriterion equals and hashCode, and duplicates in the wanted
    // list collapse into one entry here.
    Set<DeploymentCriterion> unsaved = new HashSet<DeploymentCriterion>(deploymentCriteria.getCriteria());
    
    // The iterator's own remove is used because a set cannot be changed by other means while it is
    // being iterated.
    for (Iterator<DeploymentCriterion> savedListIterator = deleted.iterator(); savedListIterator.hasNext();)
    {   
      if (unsaved.remove(savedListIterator.next()))
      {
        // Already stored and still wanted: neither delete nor insert
        savedListIterator.remove();
      }
    }

    // Deletes go first, then inserts, each through the DAO call by call.
    for (DeploymentCriterion dc : deleted)
    {
      dao.deleteById(dc.getId());
    }
    for (DeploymentCriterion dc : unsaved)
    {
      dao.persist(dc);
    }            
  } 
  
  /**
   * Ensures that emails addresses, subject and message and deployment messages are all set to
   * some default values if not currently defined.
   * @param deployment
   */
  private void setupMessageDefaults(Deployment deployment)
  {
    // Original values are captured first; every emptiness check below tests these locals, not
    // values already replaced.
    String emailFrom = deployment.getEmailFrom();
    String emailSubject = deployment.getEmailSubject();
    String emailMsg = deployment.getEmailMessage();

    FormattedText courseAnn = deployment.getCourseAnnouncement();;
    FormattedText sysAnn = deployment.getSystemAnnouncement();
 
    // Set defaults if something isn't provided
    if(StringUtil.isEmpty(emailFrom))
    {
      // The sender defaults to the email address of the user in the current context. With no user
      // in context, emailFrom stays empty.
      User currentUser = ContextManagerFactory.getInstance().getContext().getUser();
      if(null != currentUser)
      {
        emailFrom = currentUser.getEmailAddress();
        deployment.setEmailFrom(emailFrom);
      }
    }

    // The instrument supplies subject, message, announcement and bundle strings, and is used
    // unconditionally for the announcement text further down.
    DeployableInstrument instr = InstrumentUtils.getInstrumentforDeployment(deployment);

    // Example: a course deployment whose subject is "[not set]" gets the bundle text for
    // deployment.course.email.subject. An org, user or email deployment gets
    // instr.getEmailSubject(). Any other deployment with an empty subject gets "[not set]", and
    // one already holding "[not set]" keeps it. The course check comes first, so a deployment
    // flagged both course and email uses the course text.
    if(StringUtil.isEmpty(emailSubject) || DEFAULT_EMAIL_TEXT.equals(emailSubject))
    {
    	if(deployment.isCourseDeployment())
		  {
    	  emailSubject = instr.getResourceBundle().getString("deployment.course.email.subject");
		  }
		  else if(deployment.isOrgDeployment() || deployment.isUserDeployment() || deployment.getIsEmailDeployment())
    	{
        emailSubject = instr.getEmailSubject();
      }
      else if (StringUtil.isEmpty(emailSubject))
      {
        emailSubject = DEFAULT_EMAIL_TEXT;
      }

      // Written back even when no branch changed the value.
      deployment.setEmailSubject(emailSubject);
    }

    // Same rules as the subject, except that the org, user and email branch passes the deployment
    // to instr.getEmailMessage so the instrument can shape the text for it.
    if(StringUtil.isEmpty(emailMsg) || DEFAULT_EMAIL_TEXT.equals(emailMsg))
    {
    	if(deployment.isCourseDeployment())
		  {
    	  emailMsg = instr.getResourceBundle().getString("deployment.course.email.message");
		  }
		  else if(deployment.isOrgDeployment() || deployment.isUserDeployment() || deployment.getIsEmailDeployment())
    	{
        emailMsg = instr.getEmailMessage(deployment);
      }
      else if (StringUtil.isEmpty(emailMsg))
      {
        emailMsg = DEFAULT_EMAIL_TEXT;
      }
      deployment.setEmailMessage(emailMsg);
    }

    String anTxt = instr.getAnnouncement();
    // One HTML FormattedText is built from the instrument announcement. If both announcements are
    // missing, that single object is set on both fields.
    FormattedText announcement = new FormattedText(anTxt, FormattedText.Type.HTML);

    // A null announcement and one with empty text are both replaced.
    if((courseAnn == null) || (StringUtil.isEmpty(courseAnn.getText())))
    {
      deployment.setCourseAnnouncement(announcement);
    }

    if((sysAnn == null) || (StringUtil.isEmpty(sysAnn.getText())))
    {
      deployment.setSystemAnnouncement(announcement);
    }

    FormattedText notAvail = deployment.getNotAvailableFeedback();
    FormattedText submission = deployment.getSubmittedFeedback();
    FormattedText alreadySubmittedFeedback = deployment.getAlreadySubmittedFeedback();

    if((notAvail == null) || (StringUtil.isEmpty(notAvail.getText())))
    {
      // Each default feedback text comes from InstrumentUtils.getBundleString with this class's
      // BUNDLE and a fixed key, and is wrapped as HTML.
      String msg = InstrumentUtils.getBundleString(instr, BUNDLE, "deployment.messages.unavailableMessage.default");
      notAvail = new FormattedText(msg, FormattedText.Type.HTML);
      deployment.setNotAvailableFeedback(notAvail);
    }

    if((submission == null) || (StringUtil.isEmpty(submission.getText())))
    {
      // Default shown after a submission, used only when the stored text is null or empty.
      String msg = InstrumentUtils.getBundleString(instr, BUNDLE, "deployment.messages.submittedMessage.default");
      submission = new FormattedText(msg, FormattedText.Type.HTML);
      deployment.setSubmittedFeedback(submission);
    }

    if((alreadySubmittedFeedback == null) || (StringUtil.isEmpty(alreadySubmittedFeedback.getText())))
    {
      // Default shown for a repeat submission, used only when the stored text is null or empty.
      String msg = InstrumentUtils.getBundleString(instr, BUNDLE, "deployment.messages.duplicateMessage.default");
      alreadySubmittedFeedback = new FormattedText(msg, FormattedText.Type.HTML);
      deployment.setAlreadySubmittedFeedback(alreadySubmittedFeedback);
    }
  }

  /**
   * Transactional class for moving all of the deployments within a context to
   * another context.
   */
  private class MoveDeploymentsTransaction extends DatabaseTransaction
  {
    /**
     * Deployments are loaded by the caller before the transaction is built; run only changes and
     * saves them.
     */
    private final List<Deployment> _deployments;
    private final Id _targetContextId;

    /**
     * Create a new transaction, which needs to know all of the deployments and
     * the new context Id.
     * 
     * @param deployments
     * @param targetContextId
     */
    public MoveDeploymentsTransaction(List<Deployment> deployments, Id targetContextId)
    {
      super("Move Deployments");
      _deployments = deployments;
      _targetContextId = targetContextId;
    }

    /**
     * @see blackboard.db.DatabaseTransaction#run(java.sql.Connection)
     */
    @Override
    public void run(Connection con)
    {
      for (Deployment deployment : _deployments)
      {
        // The context is changed in memory first, and updateDeployment then repeats the instrument
        // check, defaults and validation. A failure on any deployment propagates out of run.
        deployment.setContextId(_targetContextId);
        // FIXME: This isn't being done with the provided connection.
        updateDeployment(deployment);
      }
    }
  }

  /**
   * Transactional class for stopping a deployment and its child deployments.
   */
  private class StopDeploymentTransaction extends DatabaseTransaction
  {
    private final Id _deploymentId;

    public StopDeploymentTransaction(Id deploymentId)
    {
      super("Stop Deployment");
      _deploymentId = deploymentId;
    }

    @Override
    public void run(Connection con) throws PersistenceException
    {
      DeploymentDbLoader loader = DeploymentDbLoader.Default.getInstance();
      // The parent is loaded on the transaction connection; if it is null, nothing is stopped and
      // no announcement is deleted.
      Deployment deployment = loader.loadById(_deploymentId, con);
      if (deployment != null)
      {
        // The parent is placed first and its children after it; every entry gets the same end
        // steps.
        List<Deployment> deployments = new ArrayList<Deployment>();
        deployments.add(deployment);
        deployments.addAll(loader.loadChildDeployments(deployment.getId(), con));

        for (Deployment dep : deployments)
        {
          // End date is set to the current time and status to Complete before saving, so the
          // instrument and reporting steps below see a completed deployment.
          dep.setEndDate(Calendar.getInstance());
          dep.setStatus(Deployment.Status.Complete);
          // FIXME: This isn't using the transaction connection.
          updateDeployment(dep);

          // Clean up responses which don't have attempts
          removeAllUnfulfilledResponses(dep.getId());

          // Let the instrument handle the end of the deployment
          DeployableInstrument inst = loadDeployableInstrument(dep);
          // The instrument hook gets the transaction connection, so its writes join this
          // transaction.
          inst.handleDeploymentEnd(dep, con);

          // Run reporting generators for Deployment
          ReportBundleExecutorFactory.getInstance().executeForAssociation(dep.getId());
        }

        // Course announcement removal runs once, for the parent only, after every deployment has
        // been ended.
        try
        {
          DeploymentAnnouncementHandler annHandler = new DeploymentAnnouncementHandler();
          annHandler.deleteCourseAnnouncement(deployment, con);
        }
        catch (IntegrationException ie)
        {
          // Just rethrow as PersistenceException to rollback this transaction.
          throw new PersistenceException(ie);
        }
      }
    }
  }


  /**
   * Transactional class for copying a deployment.
   */
  private class CopyDeploymentTransaction extends DatabaseTransaction
  {
    private final Id _deploymentId;
    /**
     * Set inside run, so getCopy returns null until the transaction has run.
     */
    private Deployment _copy;

    /**
     * @param deploymentId The Id of the deployment the user wishes to copy
     */
    public CopyDeploymentTransaction(Id deploymentId)
    {
      super("Copy Deployment");
      _deploymentId = deploymentId;
    }

    /**
     * @return The Deployment that was just copied.
     */
    public Deployment getCopy()
    {
      return _copy;
    }

    @Override
    public void run(Connection con) throws PersistenceException, ValidationException
    {
      // Loaded through getDeployment, which returns null for an unknown id.
      Deployment dep = getDeployment(_deploymentId);
      DeployableInstrument instrument = loadDeployableInstrument(dep);

      // A deployment counts as outcomes-suite when its instrument's work context id is a valid
      // primary key; this flag decides which attributes and mappings are carried over.
      boolean isOutcomesDeployment = Id.isValidPkId(instrument.getWorkContextId());

      _copy = new Deployment();
      // Attributes are set before createDeployment, which forces Created status and fills any
      // empty messages. Creating the copy has to come before the steps below, which all read
      // _copy.getId().
      copyBasicAttributes(dep, isOutcomesDeployment);
      createDeployment(_copy);

      //If it is part of the outcomes suite
      if(isOutcomesDeployment)
      {
        //Copy list definition mappings
        copyListDefinitionMappings(con);
        //Copy recipient list mappings
        copyRecipientListMappings(con);
      }
      else
      {
        // Non-outcomes copies get the source's criteria in place of list mappings.
        copyCriteria(dep, _copy);
      }

      // The instrument hook sees the persisted copy with the transaction connection. The remaining
      // copies (files, bundle associations, contacts, reminders and visitors) run after it in this
      // order.
      instrument.handleDeploymentCopy(_copy, con);
      copyEmailListFiles(dep);
      copyBundleAssociations();
      copyContacts(dep);
      copyReminders(dep);
      runCopyVisitors(dep);
    }

    /**
     * Start, end and scheduled dates are cleared, so the copy starts unscheduled. Outside the
     * outcomes suite, the context id, the context list flag and both announcement flags are
     * dropped; texts, subjects and deployment-type flags are copied as is.
     */
    private void copyBasicAttributes(Deployment dep, boolean isOutcomesDeployment)
    {
      _copy.setAlreadySubmittedFeedback(dep.getAlreadySubmittedFeedback());
      _copy.setContextId(isOutcomesDeployment ? dep.getContextId() : null);
      _copy.setDeploymentCollectionKey(dep.getDeploymentCollectionKey());
      _copy.setEmailFrom(dep.getEmailFrom());
      _copy.setEndDate(null);
      _copy.setGenerateContextList(isOutcomesDeployment ? dep.getGenerateContextList() : false);
      _copy.setInstrumentType(dep.getInstrumentType());
      _copy.setIsAnonymous(dep.getIsAnonymous());
      _copy.setName(getCopyName(dep));
      _copy.setDescription(dep.getDescription());
      _copy.setNotAvailableFeedback(dep.getNotAvailableFeedback());
      _copy.setSubmittedFeedback(dep.getSubmittedFeedback());
      _copy.setStartDate(null);
      _copy.setIsSystemAnnouncement(isOutcomesDeployment ? dep.getIsSystemAnnouncement() : false);
      _copy.setSystemAnnouncementSubject(dep.getSystemAnnouncementSubject());
      _copy.setSystemAnnouncement(dep.getSystemAnnouncement());
      _copy.setSystemAnnInstLinkMessage(dep.getSystemAnnInstLinkMessage());
      _copy.setIsEmailDeployment(dep.getIsEmailDeployment());
      _copy.setEmailSubject(dep.getEmailSubject());
      _copy.setEmailMessage(dep.getEmailMessage());
      _copy.setEmailInstLinkMessage(dep.getEmailInstLinkMessage());
      _copy.setIsCourseAnnouncement(isOutcomesDeployment ? dep.getIsCourseAnnouncement() : false);
      _copy.setCourseAnnouncementSubject(dep.getCourseAnnouncementSubject());
      _copy.setCourseAnnouncement(dep.getCourseAnnouncement());
      _copy.setCourseAnnInstLinkMessage(dep.getCourseAnnInstLinkMessage());
      _copy.setScheduledStartDate(null);
      _copy.setScheduledEndDate(null);
      _copy.setCourseDeployment(dep.isCourseDeployment());
      _copy.setOrgDeployment(dep.isOrgDeployment());
      _copy.setUserDeployment(dep.isUserDeployment());
      _copy.setForUnavailableCourses(dep.isForUnavailableCourses());
    }


    /**
     * @param con
     * @throws PersistenceException 
     */
    private void copyListDefinitionMappings(Connection con) throws PersistenceException, ValidationException
    {
      // Each source mapping becomes a new mapping pointing at the copy and at the same list
      // definition, persisted on the transaction connection.
      List<ListDefinitionMapping> ldms = ListDefinitionMappingDbLoader.Default.getInstance().loadByDeploymentId(_deploymentId, con);
      ListDefinitionMappingDbPersister p = ListDefinitionMappingDbPersister.Default.getInstance();
      
      for(ListDefinitionMapping oldMap : ldms)
      {
        ListDefinitionMapping newMap = new ListDefinitionMapping();
        newMap.setDeploymentId(_copy.getId());
        newMap.setListDefinitionId(oldMap.getListDefinitionId());
        p.persist(newMap, con);
      }

    }
    
    private void copyRecipientListMappings(Connection con) throws PersistenceException, ValidationException
    {
      // Only non-affiliation recipient mappings are loaded, so affiliation mappings are not
      // carried over to the copy.
      List<RecipientListMapping> rlms = RecipientListMappingDbLoader.Default.getInstance().loadNonAffiliationMappingsByDeploymentId(_deploymentId, con);
      RecipientListMappingDbPersister rlmp = RecipientListMappingDbPersister.Default.getInstance();
      
      for(RecipientListMapping rlm : rlms)
      {
        RecipientListMapping newMap = new RecipientListMapping();
        newMap.setDeploymentId(_copy.getId());
        newMap.setRecipientListId(rlm.getRecipientListId());
        rlmp.persist(newMap, con);
      }
    }

    /**
     * @param dep
     * @throws PersistenceException
     */
    private void copyEmailListFiles(Deployment dep) throws PersistenceException
    {
      // The files found on the source deployment are attached to the copy through a new file
      // relationship.
      FileRelationship newFr = new BaseFileRelationship();
      List<BbFile> bbFiles = DeploymentFileUtil.getBbFiles(dep);
      newFr.persist(_copy, bbFiles);
    }

    /**
     * Copy the criteria from a deployment onto its copy if they are valid. This method does
     * not run in the transaction.
     * @param source The source deployment of the copy
     * @param copy The deployment copy to which the criteria will be copied
     */
    private void copyCriteria(Deployment source, Deployment copy)
    {
      DeploymentCriterionDAO dao = DeploymentCriterionDAO.getInstance();
      // The loaded criterion objects are changed in place and reinserted; the source's stored rows
      // are not touched.
      List<DeploymentCriterion> criteria = dao.loadByDeploymentId(source.getId());
      if(!criteria.isEmpty())
      {
        for (DeploymentCriterion criterion : criteria)
        {
          // The deployment id is switched before isValid, so each criterion is judged against the
          // copy. Criteria that fail are dropped silently.
          criterion.setDeploymentId(copy.getId());
          // Make sure this criterion is not bad goods
          if(criterion.isValid(copy))
          {
            // Unsetting the id makes persist insert a new row instead of updating the source's
            // criterion.
            criterion.setId(Id.UNSET_ID);
            dao.persist(criterion);
          }
        }
      }
    }

    /**
     * Contacts associated with the original deployment
     * @param dep
     */
    private void copyContacts(Deployment dep)
    {
      DeploymentContactDAO contactsDAO = DeploymentContactDAO.get();
      List<DeploymentContact> contacts = contactsDAO.loadByDeployment(dep);
      
      for (DeploymentContact contact : contacts)
      {
        // Resetting the id and deployment id turns each loaded contact into a new row for the
        // copy.
        contact.setId(UnsetId.UNSET_ID);
        contact.setDeploymentId(_copy.getId());
        contactsDAO.persist(contact);
      }
    }
    
    /**
     * Copy the reminders associated with the original deployment.  Not being done in the transaction.
     * @param dep The source deployment
     */
    private void copyReminders(Deployment dep)
    {
      DeploymentReminderDAO remindersDAO = DeploymentReminderDAO.get();
      List<DeploymentReminder> reminders = remindersDAO.loadByDeployment(dep);
      for (DeploymentReminder reminder : reminders)
      {
        reminder.setId(UnsetId.UNSET_ID);
        reminder.setDeploymentId(_copy.getId());
        // lastSent is cleared so the copy's reminders read as never sent.
        reminder.setLastSent(null);
        remindersDAO.persist(reminder);
      }
    }

    private void copyBundleAssociations()
    {
      BundleAssociationManager mgr = BundleAssociationManagerFactory.getInstance();

      // Associations are loaded by the source deployment id, and each result is treated as a
      // DeploymentBundleAssociation.
      List<BundleAssociation> assocs = mgr.loadAllByAssociatedElementId(_deploymentId, true, true);
      for (BundleAssociation assoc : assocs)
      {
        DeploymentBundleAssociation dAssoc = (DeploymentBundleAssociation) assoc;
        // An unset id makes save store a new association for the copy, leaving the source's
        // association in place.
        dAssoc.setId(Id.UNSET_ID);
        dAssoc.setDeploymentId(_copy.getId());

        mgr.save(dAssoc, true, true);
      }
    }

    private void runCopyVisitors(Deployment dep)
    {
      // Every registered visitor gets the source and the finished copy after all built-in copying,
      // so visitors can rely on the copy's contacts, reminders and files already existing.
      Collection<DeploymentCopyVisitor> all = DeploymentCopyVisitorFactory.getAll();
      for (DeploymentCopyVisitor visitor : all)
      {
        visitor.visit(dep, _copy);
      }
    }

    /**
     * Get a new name for the copy from a deployment.
     * 
     * @param dep The deployment whose name will form the base of the copy's name
     * @return The value of the new name to use
     */
    private String getCopyName(Deployment dep)
    {
      String copyName = dep.getName();
      // The generator derives a free value for the "name" field, starting from the source name and
      // checking it against the deployment loader map.
      CopyStringGenerator gen = new CopyStringGenerator(DeploymentMappingFactory.getLoaderMap(), "name", copyName);
      try
      {
        copyName = gen.getNextValue();
      }
      catch (PersistenceException e)
      {
        // If the generator fails, the name falls back to source name plus "(Copy) " plus a fresh
        // UUID, e.g. "Intro(Copy) " followed by the UUID.
        copyName = dep.getName() + "(Copy) " + UuidFactory.createUuid();
      }
      return copyName;
    }

  }

  /**
   * Transactional class for removing a set of deployments.
   */
  private static class RemoveDeploymentsTransaction extends DatabaseTransaction
  {
    /**
     * Only one selection mode is filled per instance; the constructors null the fields that mode
     * does not use.
     */
    private final String _deploymentCollectionKey;
    private final Id _contextId;
    private final Id _deploymentId;

    /**
     * Collection-key mode. _deploymentId is null, so run goes to the key branch; _contextId
     * narrows that lookup.
     */
    public RemoveDeploymentsTransaction(String deploymentCollectionKey, Id contextId)
    {
      super("Remove Deployments by instrument key");
      _deploymentCollectionKey = deploymentCollectionKey;
      _contextId = contextId;
      _deploymentId = null;
    }

    /**
     * 
     * @param objectId The deployment Id or the context Id of the deployments to delete
     * @param isDeploymentId A flag to specify that the id is a deploymentId
     */
    public RemoveDeploymentsTransaction(Id objectId, boolean isDeploymentId)
    {
      // The flag decides whether objectId fills _deploymentId or _contextId; the other stays null.
      super("Remove deployment(s) by Id, isDeploymentId = " + isDeploymentId);
      _deploymentCollectionKey = null;
      if (isDeploymentId)
      {
        _deploymentId = objectId;
        _contextId = null;
      }
      else
      {
        _contextId = objectId;
        _deploymentId = null;
      }
    }

    @Override
    public void run(Connection con) throws PersistenceException
    {
      // The class is static, so it reaches deployments through DeploymentManagerFactory rather
      // than an enclosing instance.
      DeploymentManager mgr = DeploymentManagerFactory.getInstance();
      List<Deployment> deps = null;

      // See which search mechanism to use to get the deployments
      if (Id.isValid(_deploymentId))
      {
        deps = new ArrayList<Deployment>();
        // Branches are tried in order: deployment id, then collection key, then context id. Only
        // this first mode adds child deployments.
        Deployment dep = mgr.getDeployment(_deploymentId);
        if (dep != null)
        {
          deps.add(dep);
          deps.addAll(DeploymentDbLoader.Default.getInstance().loadChildDeployments(dep.getId(), con));
        }
      }
      else if (StringUtil.notEmpty(_deploymentCollectionKey))
      {
        // Context id is passed as stored, which can narrow the collection-key lookup.
        deps = mgr.getDeployments(_deploymentCollectionKey, _contextId);
      }
      else if (Id.isValid(_contextId))
      {
        deps = mgr.getDeploymentsInContext(_contextId);
      }
      else
      {
        // With no valid selector, this exception leaves run and reaches the calling public
        // method's catch, which wraps it in DeploymentException.
        throw new IllegalArgumentException("No deployment search criteria specified");
      }

      // Remove all the deployments found
      for (Deployment dep : deps)
      {
        // Each deployment is removed by the shared helper; if one fails, the exception stops the
        // loop and leaves run.
        doRemoveDeployment(dep);
      }

      try
      {
        // Runs once, after all removals, on the transaction connection.
        MaterializedListDbPersister.Default.getInstance().deleteOrphans(con);
      }
      catch (PersistenceException pe)
      {
        // A failure to delete orphans is logged but does not stop the removal.
        String msg = "Failed to delete orphan materialized lists while removing deployments. Ignoring error for this operation but user action is required to clean the database manually.";
        LogServiceFactory.getInstance().logError(msg, pe);
      }
    }
  }

  /**
   * Helper method shared by the two methods for removing deployments.
   * 
   * @param deployment the deployment to remove
   * @throws PersistenceException 
   */
  protected static void doRemoveDeployment(Deployment deployment) throws PersistenceException
  {
    // The instrument hook runs first, while the deployment, its responses and its mappings still
    // exist. It throws if the instrument cannot be resolved, before anything is deleted.
    DeployableInstrument inst = loadDeployableInstrument(deployment);
    // Every step in this helper passes null for the connection argument instead of a transaction's
    // connection.
    inst.handleDeploymentRemove(deployment, null);

    // Clean out all of the list mappings for the instrument
    ListDefinitionMappingDbPersister.Default.getInstance().deleteByDeploymentId(deployment.getId(), null);

    // Remove the responses associated with the deployment
    InternalResponseManager irm = InternalResponseManagerFactory.getInstance("Caliper");
    // Removes every response for the deployment, unlike stopDeployment, which removes only
    // unfulfilled ones.
    irm.deleteResponses(deployment, null);

    // Remove any instruments announcements
    try 
    {
      DeploymentAnnouncementHandler annHandler = new DeploymentAnnouncementHandler();
      annHandler.deleteCourseAnnouncement(deployment, null);
    }
    catch (IntegrationException ie)
    {
      // Just rethrow as PersistenceException to rollback this transaction.
      throw new PersistenceException(ie);
    }

    // Remove the deployment
    DeploymentDbPersister.Default.getInstance().deleteById(deployment.getId(), null);

    // And remove it's files
    BaseFileRelationship rel = new BaseFileRelationship();
    // The cast picks the remove overload that takes a Connection; the files are removed by the
    // deployment's id.
    rel.remove(deployment.getId(), (Connection) null);
  }


  /**
   * Resolves the instrument from the deployment's instrument type and collection key. A null
   * result fails the instanceof test just like a non-deployable one, so both throw
   * DeploymentException with the localized error.loader.instrumentmissing text from BUNDLE.
   */
  protected static DeployableInstrument loadDeployableInstrument(Deployment deployment)
  {
    InstrumentManager mgr = InstrumentManagerFactory.getInstance(deployment.getInstrumentType());
    Instrument inst = mgr.loadByInstrumentKey(deployment.getDeploymentCollectionKey(), null);
    if (inst instanceof DeployableInstrument)
    {
      return (DeployableInstrument) inst;
    }
    else
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(BUNDLE);
      throw new DeploymentException(
          bundle.getString("error.loader.instrumentmissing"));
    }
  }

	@Override
  public List<Deployment> getReleasedDeploymentsForCourse(Id courseId)
  {
		try
    {
      // Unlike most methods here, a loader failure surfaces as PersistenceRuntimeException.
      return DeploymentDbLoader.Default.getInstance().loadReleasedDeploymentsByCourseId(courseId);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

	@Override
  public List<Deployment> getReleasedDeploymentsByCourseIdAndInstrument(Id courseId, String deploymentMappingKey)
  {
		try
    {
      // Same as the course-only lookup above, with the instrument's collection key as a further
      // filter.
      return DeploymentDbLoader.Default.getInstance().loadReleasedDeploymentsByCourseIdAndInstrument(courseId, deploymentMappingKey);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

	@Override
  public List<Id> loadAllDeploymentFromStats(Id surveyId)
      throws PersistenceException, SQLException, ConnectionNotAvailableException {
    // The query runs against the statistics database, with the survey id bound to "id"; the row
    // handler turns each row into a deployment Id.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("survey/survey_deployments/find.deployments.survey");
    query.setValue("id", surveyId);
    query.setRowHandler(new deploymentsRowHandler());

    Connection con = null;
    try{
      // The connection is released in the finally block, after a failure as well as on success.
      con = BbDatabase.getStatisticsDefaultInstance().getConnectionManager().getConnection();
      query.run(con);
    } catch(Exception e){
      // The exception is rethrown unchanged; only the declared exception types can reach this
      // point.
      throw e;
    } finally{
      BbDatabase.getStatisticsDefaultInstance().getConnectionManager().releaseConnection(con);
    }
    // The row handler only returns Ids, which is why the result list is cast to List<Id>.
    return (List<Id>) query.getResults();
  }

	@Override
  public List<PortalRole> getUsedPortalRoles(Id deploymentId)
  {
    // PortalRoleDbMap maps each row to a PortalRole, and QueryLoader runs the query and collects
    // the list.
    ExternalSelectQuery q = ExternalQueryFactory.getInstance().loadSelect("deployment/deployment_recipient/used_institution_roles", PortalRoleDbMap.MAP);
    q.setValue("deploymentId", deploymentId);
    return new QueryLoader<PortalRole>().executeListQuery(q);
  }
  
  private static class deploymentsRowHandler implements RowHandler
  {
    @Override
    public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
      // Builds a Deployment-typed Id from the long in column pk1.
      return Id.generateId(Deployment.DATA_TYPE, DbUtil.getLong(rst, "pk1"));
    }
  }


}
