/*
 * Starts a stored deployment of a deployable instrument, or adds responses to one that has already
 * started. The constructor loads the deployment and resolves its instrument. Each public entry
 * point then takes a default connection, validates the deployment and runs a database transaction
 * on that connection while holding an exclusive lock keyed on the instrument key. Afterwards it
 * may send emails from the generated responses. Both transaction kinds share one template run in
 * the abstract base: materialize recipient lists, generate responses, record the recipient count,
 * run the deploy hooks and record success on the deployment's report.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.util.CopyStringGenerator;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.service.DeploymentListAutoGenerator;
import blackboard.platform.deployment.service.DeploymentListAutoGeneratorFactory;
import blackboard.platform.deployment.service.internal.DeploymentDbLoader;
import blackboard.platform.deployment.service.internal.DeploymentDbPersister;
import blackboard.platform.deployment.service.internal.DeploymentMailUtil;
import blackboard.platform.deployment.service.internal.DeploymentReport;
import blackboard.platform.deployment.service.internal.InternalDeploymentManager;
import blackboard.platform.deployment.service.internal.InternalDeploymentManagerFactory;
import blackboard.platform.deployment.service.internal.StartDeploymentUtil;
import blackboard.platform.deployment.util.DeploymentFileUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.listmanager.ListDefinition;
import blackboard.platform.listmanager.ListDefinitionMapping;
import blackboard.platform.listmanager.MaterializedList;
import blackboard.platform.listmanager.MaterializedListMember;
import blackboard.platform.listmanager.RecipientList;
import blackboard.platform.listmanager.RecipientListMapping;
import blackboard.platform.listmanager.service.ListDefinitionManager;
import blackboard.platform.listmanager.service.ListDefinitionManagerFactory;
import blackboard.platform.listmanager.service.ListDefinitionMappingDbLoader;
import blackboard.platform.listmanager.service.RecipientListMappingDbLoader;
import blackboard.platform.listmanager.service.RecipientListMappingDbPersister;
import blackboard.platform.sharablelock.SharableLockManagerFactory;
import blackboard.platform.sharablelock.SharableLockWork;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A single instance holds one loaded deployment and its instrument, and its public methods act on
 * that state.
 */
public class DeploymentStarter
{
    /**
     * One shared empty text, given to child deployments as both course and system announcement.
     */
    private static final FormattedText EMPTY_MESSAGE = new FormattedText();

    private final Id _deploymentId;

    private final InternalDeploymentManager _deploymentMgr;

    /**
     * Loaded once in the constructor. The start transaction mutates it (status, start date), and
     * its error report is what both public methods return.
     */
    private final Deployment _deployment;

    /**
     * Resolved from the deployment's instrument type and collection key. The lookup logs and
     * yields null when the type has no manager or the key is not found.
     */
    private final DeployableInstrument _instrument;

    /**
     * Creates a new instance of DeploymentStarter.
     *
     * @param deploymentId
     *            the Id of the Deployment
     * @return a new instance of DeploymentStarter
     */
    public static DeploymentStarter getInstance(final Id deploymentId) throws PersistenceException
    {
        // Each call builds a fresh starter, so every call reloads the deployment from the
        // database.
        return new DeploymentStarter(deploymentId);
    }

    private DeploymentStarter(final Id deploymentId) throws PersistenceException
    {
        _deploymentId = deploymentId;
        _deploymentMgr = InternalDeploymentManagerFactory.getInstance();
        // The deployment must be loaded before the instrument, because the instrument lookup reads
        // the deployment's type and collection key.
        _deployment = DeploymentDbLoader.Default.getInstance().loadById(_deploymentId);
        _instrument = InstrumentUtils.getInstrumentforDeployment(_deployment);
    }

    /**
     * Starts the deployment: validates it, runs the start transaction under an exclusive lock on the instrument and
     * sends the emails.
     */
    public DeploymentReport startDeployment() throws Exception
    {
        Connection con = null;
        try
        {
            // The connection is taken before validation, so the finally block releases it even
            // when validation throws.
            con = ConnectionManager.getDefaultConnection();

            // Make sure the deployment is ok
            validateDeployment(_deployment, _instrument);

            // The options are read before the transaction, and they decide after it whether emails
            // go out.
            final DeployableInstrument.DeploymentOptions[] deploymentOptions = _instrument.getDeploymentOptions();

            // Do the start deployment transaction
            final StartDeploymentTransaction tx = new StartDeploymentTransaction();
            // The transaction runs on this same connection under the instrument lock. Checked
            // persistence or validation failures come back wrapped by LockedWork as
            // PersistenceRuntimeException.
            performLockedWork(new LockedWork(tx, con));

            // Email
            sendEmails(deploymentOptions, tx.getResponses());

            // Return a Deployment Report
            return _deployment.getErrors();
        }
        finally
        {
            if (con != null)
            {
                ConnectionManager.releaseDefaultConnection(con);
            }
        }
    }

    private void sendEmails(final DeployableInstrument.DeploymentOptions[] deploymentOptions,
            final java.util.List<Response> responses)
    {
        if (!_deployment.getIsEmailDeployment())
        {
            return;
        }
        if (InstrumentUtils.checkDeploymentOption(deploymentOptions,
                DeployableInstrument.DeploymentOptions.InstantSubmissions))
        {
            // Instant submission deployments send no email here.
            return;
        }
        if (null == responses || responses.isEmpty())
        {
            return;
        }
        // Reached only for an email deployment, without the instant-submissions option, that has
        // at least one response.
        DeploymentMailUtil.deployToEmail(_deployment, _instrument, responses);
    }

    /**
     * Adds responses for recipients added to an already started deployment.
     */
    public DeploymentReport addExtraResponses() throws Exception
    {
        Connection con = null;
        try
        {
            con = ConnectionManager.getDefaultConnection();

            // This is the same report object the transaction writes the recipient count and
            // success flag into, so the returned value reflects the run.
            final DeploymentReport report = _deployment.getErrors();

            // Make sure the deployment is ready to receive additional responses
            validateAddResponses();

            final DeployableInstrument.DeploymentOptions[] deploymentOptions = _instrument.getDeploymentOptions();

            // Do the start deployment transaction for the additional responses
            final AddRecipientsTransaction tx = new AddRecipientsTransaction();
            performLockedWork(new LockedWork(tx, con));

            // The transaction sets the count only when it produced responses. sendEmails also
            // returns early on a null or empty response list.
            if (report.getTotalRecipients() > 0)
            {
                sendEmails(deploymentOptions, tx.getResponses());
            }

            // Return a Deployment Report
            return report;
        }
        finally
        {
            if (con != null)
            {
                ConnectionManager.releaseDefaultConnection(con);
            }
        }
    }

    /**
     * Returns a new mutable list. It is empty unless the deployment asks for a generated context
     * list, and a null result from the generator is treated as no lists.
     */
    private List<MaterializedList> materializeContextLists(final Deployment deployment, final Connection con)
            throws PersistenceException
    {
        final List<MaterializedList> result = new ArrayList<>();
        if (deployment.getGenerateContextList())
        {
            final DeploymentListAutoGenerator listGenerator = DeploymentListAutoGeneratorFactory.getInstance();
            final List<MaterializedList> ctxLists = listGenerator.generateContextLists(deployment, con);
            if (ctxLists != null)
            {
                result.addAll(ctxLists);
            }
        }
        return result;
    }

    /**
     * Builds at most one list, named after the deployment, from the deployment's email files.
     */
    private List<MaterializedList> materializeEmailLists(final Deployment deployment, final Connection con)
            throws PersistenceException, ValidationException
    {
        try
        {
            final List<BbFile> files = DeploymentFileUtil.loadEmailFiles(deployment);

            final DeploymentListAutoGenerator listGenerator = DeploymentListAutoGeneratorFactory.getInstance();
            final MaterializedList emailList = listGenerator.generateEmailList(deployment.getName(), files, con);
            final List<MaterializedList> result = new ArrayList<>();
            if (emailList != null)
            {
                result.add(emailList);
            }
            return result;
        }
        catch (final PersistenceException | ValidationException e)
        {
            // Declared exception types pass through unchanged. Any other exception is wrapped in
            // PersistenceException so the method keeps its narrow throws clause.
            throw e;
        }
        catch (final Exception e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * For each generated list, a recipient-list mapping is removed when the list has no members
     * and persisted when it has any. Example: lists with 0 and 12 members give one delete and one
     * new mapping to this deployment.
     */
    private void activateOrRemoveGeneratedLists(final Deployment deployment,
            final List<MaterializedList> generatedMls, final Connection con)
            throws PersistenceException, ValidationException
    {
        final RecipientListMappingDbPersister rlMappingPersister = RecipientListMappingDbPersister.Default.getInstance();

        for (final MaterializedList generatedMatList : generatedMls)
        {
            final List<? extends MaterializedListMember> memberList = generatedMatList.getMemberList(con);
            if (memberList == null || memberList.isEmpty())
            {
                // Remove the empty list
                rlMappingPersister.deleteById(generatedMatList.getId(), con);
            }
            else
            {
                // Activate the generated lists...
                final RecipientListMapping rlm = new RecipientListMapping(generatedMatList.getId(), deployment.getId());
                rlMappingPersister.persist(rlm, con);
            }
        }
    }

    /**
     * The order of checks decides which message the user sees. Example: a course-context
     * deployment with no announcement, no email and no recipients gets the combined error; add
     * recipients and it gets the method-not-selected error instead. Instant-submission instruments
     * skip both method checks, but still need recipients.
     */
    public static void validateDeployment(final Deployment deployment, final DeployableInstrument instrument)
            throws PersistenceException
    {
        // Inside a valid context, any of course announcement, system announcement or email counts
        // as a method. Outside one, course, org and user deployments need none, and any other
        // deployment needs email.
        boolean deploymentMethodSelected;
        final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");

        // If started or completed
        if (deployment.getStatus() != Deployment.Status.Created)
        {
            // Only a deployment still in Created status may start.
            throw new DeploymentException(bundle.getString("managedeployments.start.alreadyStartedError"));
        }

        // Check one of the deployment methods to see if it has been chosen
        if (Id.isValidPkId(deployment.getContextId()))
        {
            // if it is in an org or a single course, a deployment method must be chosen.
            deploymentMethodSelected = deployment.getIsCourseAnnouncement() || deployment.getIsSystemAnnouncement()
                    || deployment.getIsEmailDeployment();
        }
        else if (deployment.isCourseDeployment() || deployment.isOrgDeployment() || deployment.isUserDeployment())
        {
            // if it is in the sys admin tool and is a course, org or user deployment no deployment method
            // is required.
            deploymentMethodSelected = true;
        }
        else
        {
            // if it is in the sys admin tool and is not a course, org or user deployment then
            // the email deployment must be selected.
            deploymentMethodSelected = deployment.getIsEmailDeployment();
        }

        // Check the recipients of the deployement to see if any have been selected
        final List<ListDefinitionMapping> lDMappings = ListDefinitionMappingDbLoader.Default.getInstance()
                .loadByDeploymentId(deployment.getId(), null);

        // At start, a requested context list and a non-empty uploaded file both count as
        // recipients.
        boolean recipientsSelected = DeploymentStarter.areRecipientsSelected(deployment, lDMappings, true, true);

        //In instant submissions, unlike form assessments, there is no deployment method.
        //So skip validation of deployment method in that case.
        final boolean instantSubmissions = InstrumentUtils.hasDeploymentOption(instrument,
                DeployableInstrument.DeploymentOptions.InstantSubmissions);

        if (!instantSubmissions)
        {
            if (!deploymentMethodSelected && !recipientsSelected)
            {
                throw new DeploymentException(
                        bundle.getString("managedeployments.start.noRecipientsOrDeploymnetMethodError"));
            }

            // Throw the error for missing deployment methods
            if (!deploymentMethodSelected)
            {
                throw new DeploymentException(
                        bundle.getString("managedeployments.start.deploymentMethodNotSelectedError"));
            }
        }

        // Throw the error for missing recipients
        if (!recipientsSelected)
        {
            // Reached in every case, including instant submissions.
            throw new DeploymentException(bundle.getString("managedeployments.start.noRecipientsError"));
        }

        {
            // Validate criteria lists so that a list that cannot start deployment gives a clear error message.
            validateCriteriaLists(lDMappings);
        }
    }

    /**
     * Adding responses requires Deployed status. The recipient check here passes false for both
     * flags, so a requested context list or an uploaded email file alone does not satisfy it.
     */
    protected void validateAddResponses() throws PersistenceException
    {
        final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");

        // If not yet started or already completed
        if (_deployment.getStatus() != Deployment.Status.Deployed)
        {
            throw new DeploymentException(bundle.getString("managedeployments.add.responses.notStarted"));
        }

        // Check the recipients of the deployement to see if any have been selected
        final List<ListDefinitionMapping> lDMappings = ListDefinitionMappingDbLoader.Default.getInstance()
                .loadByDeploymentId(_deployment.getId(), null);

        final boolean recipientsSelected = DeploymentStarter.areRecipientsSelected(_deployment, lDMappings, false,
                false);

        // Throw the error for missing recipients
        if (!recipientsSelected)
        {
            throw new DeploymentException(bundle.getString("managedeployments.add.responses.noRecipients"));
        }

        {
            // Validate criteria lists so that a list that cannot start deployment gives a clear error message.
            validateCriteriaLists(lDMappings);
        }
    }

    /**
     * Returns true at the first recipient source found, in this order: requested context list (if
     * enabled), mapped list definitions, uploaded recipient lists, a non-empty file (if enabled),
     * then implicit recipients. Example: a user deployment with no valid context and no lists
     * passes on the last check.
     */
    private static boolean areRecipientsSelected(Deployment deployment, List<ListDefinitionMapping> lDMappings,
            boolean checkRecipientsByGroup, boolean checkRecipientsByFile) throws PersistenceException
    {
        // Check whether recipients have been selected by group
        if (checkRecipientsByGroup && deployment.getGenerateContextList())
        {
            return true;
        }

        // Check if recipients have been selected manually
        if (!lDMappings.isEmpty())
        {
            return true;
        }

        // Check if recipients have been selected using the upload option
        final List<RecipientList> rList = RecipientListMappingDbLoader.Default.getInstance()
                .loadRecipientListsByDeploymentId(deployment.getId(), null);

        if (!rList.isEmpty())
        {
            return true;
        }

        if (checkRecipientsByFile && DeploymentFileUtil.hasNonEmptyFile(deployment))
        {
            return true;
        }

        // Outside a context, user, course and org deployments have implicit recipients
        if (!Id.isValidPkId(deployment.getContextId()) && (deployment.isUserDeployment()
                || deployment.isCourseDeployment() || deployment.isOrgDeployment()))
        {
            return true;
        }
        // No source matched.
        return false;
    }

    /**
     * Loads each mapped list definition and fails once, naming every definition that cannot start
     * a deployment. Empty mappings do nothing.
     */
    private static void validateCriteriaLists(List<ListDefinitionMapping> lDMappings)
    {
        // Collect the names of the mapped list definitions that cannot start deployment and fail with them.
        final ListDefinitionManager lDMgr = ListDefinitionManagerFactory.getInstance();
        List<String> failedCriteriaList = new ArrayList<>();
        for (ListDefinitionMapping listMapping : lDMappings)
        {
            final Id listDefId = listMapping.getListDefinitionId();
            final ListDefinition listDef = lDMgr.loadById(listDefId, null);
            if (!listDef.canStartDeployment())
            {
                failedCriteriaList.add(listDef.getName());
            }
        }
        if (failedCriteriaList.size() > 0)
        {
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");
            // Example: failing lists "A" and "B" become "[A], [B]" in the message.
            String listStr = "[" + StringUtil.join(failedCriteriaList, "], [") + "]";
            // DeploymentException is unchecked, since this method throws it without a throws
            // clause.
            throw new DeploymentException(bundle.getString("managedeployments.start.failedCriteriaListError", listStr));
        }
    }

    /**
     * Executes with an exclusive lock on the asset.
     */
    private void performLockedWork(final SharableLockWork work)
    {
        // The whole transaction runs while holding an exclusive lock keyed on the instrument key.
        SharableLockManagerFactory.getInstance().performExclusiveLockWork(_instrument.getInstrumentKey(), 0, work);
    }

    /**
     * Materializes the recipient lists, generates the responses and deploys the child instruments.
     */
    private abstract class AbstractDeploymentTransaction extends DatabaseTransaction
    {
        /**
         * Null until run assigns it from the response generation result. It stays null or empty
         * when generation produced nothing.
         */
        protected List<Response> _responses;

        /**
         * Computed once at construction from the instrument's work context id. Only the start
         * transaction reads it, to add context lists.
         */
        protected final boolean _isOutcomesDeployment;

        public AbstractDeploymentTransaction(final String name)
        {
            super(name);
            _isOutcomesDeployment = Id.isValidPkId(_instrument.getWorkContextId());
        }

        public List<Response> getResponses()
        {
            return _responses;
        }

        /**
         * Final, so subclasses vary only the hooks. Lists are materialized first, so response
         * generation sees the recipient mappings just written.
         */
        @Override
        public final void run(final Connection con) throws PersistenceException, ValidationException
        {
            // Populate the mailing lists with dynamic lists before generating the responses
            materializeLists(con);

            final StartDeploymentUtil.Result parentGenerationResult = StartDeploymentUtil
                    .generateResponsesNew(_deployment, con);
            _responses = parentGenerationResult.getResponses();

            // With no responses the run ends here. For a start this means initialDeployment never
            // runs, so the status stays unchanged and the success flag is not set.
            if (_responses == null || _responses.isEmpty())
            {
                return;
            }

            // The count is the number of parent responses, e.g. 25 responses record 25 recipients.
            _deployment.getErrors().setTotalRecipients(_responses.size());

            // initialDeployment runs before the children. In a start it sets Deployed status and
            // the start date, which createChildDeployment then copies onto each child.
            initialDeployment(con);
            deployChildren(parentGenerationResult, con);
            // The success flag is computed only after the children and the post hook have run.
            postDeployment(con);

            // Update status on deployment error object
            _deployment.getErrors().setIsSuccessfulDeployment(isSuccessfulDeployment());
        }

        protected abstract void materializeLists(final Connection con)
                throws PersistenceException, ValidationException;

        /**
         * Handles events that need to occur immediately at deployment start or add responses.
         */
        protected void initialDeployment(final Connection con) throws PersistenceException
        {
            // No-op default
        }

        /**
         * Handles work that runs after the child deployments.
         */
        protected void postDeployment(final Connection con) throws PersistenceException
        {
            // No-op default
        }

        /**
         * An instrument without children skips both child deployment handling and child response
         * generation.
         */
        private void deployChildren(final StartDeploymentUtil.Result parentGenerationResult, final Connection con)
        {
            final List<DeployableInstrument> childInstruments = InstrumentUtils
                    .getChildInstrumentsForDeployment(_instrument);

            if (childInstruments == null || childInstruments.isEmpty())
            {
                return;
            }

            // Call the impl for children of the parent deployment
            handleChildDeployments(childInstruments, con);

            // Generate responses for the children
            StartDeploymentUtil.generateChildResponses(parentGenerationResult, _deployment, _instrument, con);
        }

        /**
         * A no-op here; only the start transaction overrides it.
         */
        protected void handleChildDeployments(List<DeployableInstrument> childInstruments, Connection con)
        {
            // No-op default
        }

        protected abstract boolean isSuccessfulDeployment();
    }

    private class StartDeploymentTransaction extends AbstractDeploymentTransaction
    {
        public StartDeploymentTransaction()
        {
            super("Start Deployment");
        }

        @Override
        protected void materializeLists(final Connection con) throws PersistenceException, ValidationException
        {
            final List<MaterializedList> generatedMls = new ArrayList<>();
            // Context lists are added only for outcomes deployments. Email lists are materialized
            // for every start.
            if (_isOutcomesDeployment)
            {
                generatedMls.addAll(materializeContextLists(_deployment, con));
            }
            generatedMls.addAll(materializeEmailLists(_deployment, con));

            activateOrRemoveGeneratedLists(_deployment, generatedMls, con);
        }

        @Override
        public void initialDeployment(final Connection con) throws PersistenceException
        {
            // The status is set before the instrument's start handler runs, so the handler sees a
            // Deployed deployment.
            markAsDeployed();

            // Call the instrument asset impl
            _instrument.handleDeploymentStart(_deployment, con);
        }

        @Override
        protected void postDeployment(Connection con) throws PersistenceException
        {
        }

        @Override
        protected boolean isSuccessfulDeployment()
        {
            // Reads the deployment's status after the whole run; Deployed or Complete both count
            // as success.
            return (_deployment.getStatus() == Deployment.Status.Deployed
                    || _deployment.getStatus() == Deployment.Status.Complete);
        }

        private void markAsDeployed()
        {
            _deployment.setStatus(Deployment.Status.Deployed);
            // The current time becomes the start date, and child deployments later copy it.
            _deployment.setStartDate(Calendar.getInstance());
            _deploymentMgr.updateDeployment(_deployment);
        }

        @Override
        protected void handleChildDeployments(List<DeployableInstrument> childInstruments, Connection con)
        {
            // For each child instrument, a child deployment is persisted, then the create handler
            // and the start handler are called, in that order.
            for (final DeployableInstrument childInstrument : childInstruments)
            {
                final Deployment childDeployment = createChildDeployment(_deployment, _instrument, childInstrument, con);
                childInstrument.handleDeploymentCreate(childDeployment, con);
                childInstrument.handleDeploymentStart(childDeployment, con);
            }
        }

        private Deployment createChildDeployment(final Deployment parentDeployment,
                final DeployableInstrument parentInstrument, final DeployableInstrument childInstrument,
                final Connection con)
        {
            try
            {
                final Deployment childDeployment = new Deployment();
                childDeployment.setContextId(parentInstrument.getWorkContextId());
                childDeployment.setDeploymentCollectionKey(childInstrument.getInstrumentKey());
                childDeployment.setInstrumentType(childInstrument.getInstrumentType().getKey());

                childDeployment.setIsAnonymous(parentDeployment.getIsAnonymous());

                childDeployment.setStartDate(parentDeployment.getStartDate());
                childDeployment.setContextId(parentDeployment.getContextId());
                childDeployment.setParentDeploymentId(parentDeployment.getId());
                childDeployment.setStatus(parentDeployment.getStatus());

                // Example: parent "Survey" and child "Part 1" give "Survey - Part 1". If that name
                // is already taken, CopyStringGenerator supplies the next copy name.
                String childDeploymentName = parentDeployment.getName() + " - " + childInstrument.getName();
                // child deployment name is unique within instrument, type, context and collectionKey
                if (_deploymentMgr.getDeployment(childDeploymentName, childInstrument.getInstrumentType().getKey(),
                        childInstrument.getInstrumentKey(), parentInstrument.getWorkContextId()) != null)
                {
                    childDeploymentName = new CopyStringGenerator(DeploymentMappingFactory.getLoaderMap(), "name",
                            childDeploymentName).getNextValue();
                }
                childDeployment.setName(childDeploymentName);

                // make sure we don't ask users to message children
                childDeployment.setCourseAnnouncement(DeploymentStarter.EMPTY_MESSAGE);
                childDeployment.setEmailMessage("");
                childDeployment.setEmailSubject(" ");
                childDeployment.setSystemAnnouncement(DeploymentStarter.EMPTY_MESSAGE);

                BbResourceBundle b = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");
                // Each of the three feedback texts is inherited from the parent, but a null text
                // or empty text is replaced by the bundle's default as HTML.
                FormattedText notAvail = parentDeployment.getNotAvailableFeedback();
                FormattedText submission = parentDeployment.getSubmittedFeedback();
                FormattedText alreadySubmittedFeedback = parentDeployment.getAlreadySubmittedFeedback();

                if (notAvail == null || StringUtil.isEmpty(notAvail.getText()))
                {
                    notAvail = new FormattedText(b.getString("deployment.messages.unavailableMessage.default"),
                            FormattedText.Type.HTML);
                }
                childDeployment.setNotAvailableFeedback(notAvail);

                if (submission == null || StringUtil.isEmpty(submission.getText()))
                {
                    submission = new FormattedText(b.getString("deployment.messages.submittedMessage.default"),
                            FormattedText.Type.HTML);
                }
                childDeployment.setSubmittedFeedback(submission);

                if (alreadySubmittedFeedback == null || StringUtil.isEmpty(alreadySubmittedFeedback.getText()))
                {
                    alreadySubmittedFeedback = new FormattedText(
                            b.getString("deployment.messages.duplicateMessage.default"), FormattedText.Type.HTML);
                }
                childDeployment.setAlreadySubmittedFeedback(alreadySubmittedFeedback);

                final DeploymentDbPersister persister = DeploymentDbPersister.Default.getInstance();
                // Persisted on the transaction's connection, so the child deployment belongs to
                // the same transaction as the parent's update.
                persister.persist(childDeployment, con);

                return childDeployment;
            }
            catch (final Exception e)
            {
                // Any failure, checked or not, is rethrown as an unchecked DeploymentException,
                // which ends the run.
                throw new DeploymentException("Error encountered creating deployment", e);
            }
        }
    }

    /**
     * Materializes only email lists. It overrides none of the deploy hooks, so it leaves the
     * status unchanged and creates no child deployments, though child responses are still
     * generated when the instrument has children.
     */
    private class AddRecipientsTransaction extends AbstractDeploymentTransaction
    {
        public AddRecipientsTransaction()
        {
            super("AddRecipientsTransaction");
        }

        @Override
        protected void materializeLists(final Connection con) throws PersistenceException, ValidationException
        {
            final List<MaterializedList> generatedMls = materializeEmailLists(_deployment, con);
            activateOrRemoveGeneratedLists(_deployment, generatedMls, con);
        }

        @Override
        protected boolean isSuccessfulDeployment()
        {
            // True only when the run recorded at least one recipient.
            return _deployment.getErrors().getTotalRecipients() > 0;
        }
    }

    /**
     * A simple wrapper class to execute work with a lock.
     */
    private static class LockedWork implements SharableLockWork
    {
        private final Connection _connection;

        private final DatabaseTransaction _transaction;

        /**
         * Creates a new instance of LockedWork.
         *
         * @param transaction
         *            the transaction to run.
         * @param connection
         *            the connection to run it on.
         */
        private LockedWork(final DatabaseTransaction transaction, final Connection connection)
        {
            _transaction = transaction;
            _connection = connection;
        }

        @Override
        public void run()
        {
            try
            {
                // The transaction runs on the caller's connection rather than a new one.
                ConnectionManager.getDefaultInstance().performTransaction(_transaction, _connection);
            }
            catch (PersistenceException | ValidationException e)
            {
                // run declares no checked exceptions, so persistence and validation failures are
                // wrapped to leave the lock work.
                throw new PersistenceRuntimeException(e);
            }
        }
    }
}
