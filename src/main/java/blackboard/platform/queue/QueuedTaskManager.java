/*
 * Runs a persistent background task queue: addTask stores a task as WAITING, and worker threads
 * poll each virtual installation through the get_next_task stored procedure, load the claimed task
 * and run the QueuedOperation registered for its type. The operation's status and results are
 * saved back, and the initiating user may get an email. The lifecycle order matters: serviceInit
 * reads the limits, serviceStartup loads the installation list, recovers this node's unfinished
 * tasks and records copy concurrency limits, learnStartupComplete starts the pool threads, and
 * serviceShutdown interrupts them. Thread-local state exposes the running task's id and progress
 * groups so that operation code can call updateTaskProgress.
 */
package blackboard.platform.queue;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.task.TaskProgressPercentage;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.email.EmailExtraInfo;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;
import blackboard.platform.queue.persist.QueueTaskDbPersister;
import blackboard.platform.queue.persist.QueueTaskLimitsDAO;
import blackboard.platform.service.ServiceNotifications;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Trace;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * The main service that reads tasks from the queue and launches the process that is
 * associated with the task.
 *
 */
public class QueuedTaskManager implements CorePlatformService, SingletonService, ServiceNotifications
{
    /**
     * Concurrency group key for copies started by a user; serviceStartup stores its global limit
     * from _nCopies.
     */
    public static final String CONCURRENCY_GROUP_FOR_USER_LAUNCHED_COPY_PROCESS = "C";

    /**
     * Concurrency group key for copies triggered by integrations; serviceStartup stores its global
     * limit from _nBackgroundCopies.
     */
    public static final String CONCURRENCY_GROUP_FOR_INTEGRATION_TRIGGERED_COPY_PROCESS = "C_Background";

    /**
     * Static cache of each operation type's isVisible answer, filled lazily by isOperationVisible;
     * entries are never removed, so an operation's answer is read once per type.
     */
    private static final Map<String, Boolean> IS_OPERATION_VISIBLE = new HashMap<String, Boolean>();

    /**
     * Static cache of display names keyed by the type, a hyphen and the current locale string,
     * filled lazily by getOperationDisplayName and never cleared.
     */
    private static final Map<String, String> OPERATION_LABEL = new HashMap<String, String>();

    private static final int DEFAULT_NUM_CONCURRENT_TASKS = 1;
    /**
     * Base idle wait in milliseconds before a pool worker polls again after finding no task.
     */
    private static final int DEFAULT_THREAD_SLEEP_INTERVAL = 30000; // 30 secs
    /**
     * Exclusive upper bound of the random extra milliseconds added to the base wait, so the
     * default idle wait runs from 30000 to 89999 ms.
     */
    private static final int DEFAULT_THREAD_SLEEP_VARIATION = 60000; // 1 min

    /**
     * These limits start at their defaults and are replaced only by values that serviceInit can
     * parse.
     */
    private int _nCopies = DEFAULT_NUM_CONCURRENT_COPIES;
    private int _nBackgroundCopies = DEFAULT_NUM_CONCURRENT_INTEGRATION_TRIGGERED_COPIES;
    private int _nTasks = DEFAULT_NUM_CONCURRENT_TASKS;
    private int _nSleepInterval = DEFAULT_THREAD_SLEEP_INTERVAL;
    private int _nSleepVariation = DEFAULT_THREAD_SLEEP_VARIATION;
    /**
     * Node name from configuration; it is used as the entry node of new tasks, the key for
     * recovery and the node_name argument of get_next_task. It is null when the property is
     * absent.
     */
    private String _strMachineName;
    /**
     * Pool threads, created only in learnStartupComplete; it stays null before then, which
     * serviceShutdown checks.
     */
    private ArrayList<WorkerThread> _listThreads;
    /**
     * Installations read once in serviceStartup; only those in this list are polled, recovered or
     * searched.
     */
    private List<VirtualInstallation> _listVIs;
    private ContextManager _ctxMgr;
    /**
     * Static so that the static updateTaskProgress can log; it is assigned in serviceStartup.
     */
    private static LogService _logService;

    /**
     * Id of the task the current thread is processing; processTask sets it and removes it in its
     * finally block, so other threads see null.
     */
    private static final ThreadLocal<Id> threadLocalTaskId = new ThreadLocal<Id>();
    /**
     * Progress groups of the operation running on this thread, read and updated by
     * updateTaskProgress.
     */
    private static final ThreadLocal<Map<String, TaskProgressPercentage>> progressPercentageList = new ThreadLocal<Map<String, TaskProgressPercentage>>();

    private static final String NUM_CONCURRENT_TASKS = "blackboard.service.queuedtaskmanager.param.num-concurrent-tasks";
    private static final String NUM_CONCURRENT_COPIES = "blackboard.service.queuedtaskmanager.param.num-concurrent-copies";
    private static final int DEFAULT_NUM_CONCURRENT_COPIES = 1;
    private static final String NUM_CONCURRENT_INTEGRATION_TRIGGERED_COPIES = "blackboard.service.queuedtaskmanager.param.num-concurrent-copies.background";
    private static final int DEFAULT_NUM_CONCURRENT_INTEGRATION_TRIGGERED_COPIES = 2;
    private static final String THREAD_SLEEP_INTERVAL = "blackboard.service.queuedtaskmanager.param.thread-sleep-interval";
    private static final String THREAD_SLEEP_VARIATION = "blackboard.service.queuedtaskmanager.param.thread-sleep-variation";

    /**
     * {@inheritDoc}
     */
    @Override
    public void serviceInit(ConfigurationService config)
    {
        // Each property is parsed in its own try so that one bad value does not skip the rest. A
        // non-numeric value leaves the default, and Math.abs turns a negative value positive, so
        // "-3" becomes 3.
        try
        {
            // A value of 0 disables startup recovery and starts no pool threads.
            _nTasks = Math.abs(Integer.parseInt(config.getBbProperty(NUM_CONCURRENT_TASKS, Integer.toString(DEFAULT_NUM_CONCURRENT_TASKS)).trim()));
        }
        catch(NumberFormatException e) { }

        try
        {
            _nCopies = Math.abs(Integer.parseInt(config.getBbProperty(NUM_CONCURRENT_COPIES, Integer.toString(DEFAULT_NUM_CONCURRENT_COPIES)).trim()));
        }
        catch(NumberFormatException e) { }

        try
        {
            _nBackgroundCopies = Math.abs(Integer.parseInt(config.getBbProperty(NUM_CONCURRENT_INTEGRATION_TRIGGERED_COPIES, Integer.toString(DEFAULT_NUM_CONCURRENT_INTEGRATION_TRIGGERED_COPIES)).trim()));
        }
        catch(NumberFormatException e) { }

        try
        {
            // The base wait and the variation are both in milliseconds and feed getSleepInterval.
            _nSleepInterval = Math.abs(Integer.parseInt(config.getBbProperty(THREAD_SLEEP_INTERVAL, Integer.toString(DEFAULT_THREAD_SLEEP_INTERVAL)).trim()));
        }
        catch(NumberFormatException e) { }

        try
        {
            _nSleepVariation = Math.abs(Integer.parseInt(config.getBbProperty(THREAD_SLEEP_VARIATION, Integer.toString(DEFAULT_THREAD_SLEEP_VARIATION)).trim()));
        }
        catch(NumberFormatException e) { }

        // No default is given, so the name stays null when the property is missing.
        _strMachineName = config.getBbProperty("bbconfig.appserver.machinename", null);
    }

    /**
     * Returns the class under which this service is registered.
     */
    @Override
    public Class<?> getServiceInterface()
    {
        return QueuedTaskManager.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void serviceShutdown()
    {
        // Interrupting ends a worker either at its loop check or through InterruptedException
        // thrown by sleep; a task already executing is not stopped by this call alone.
        if(_listThreads != null)
        {
            for(WorkerThread thread : _listThreads)
            {
                thread.interrupt();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void serviceStartup()
        throws BbServiceException
    {
        // These lookups must happen before any worker starts, because the workers use the context
        // manager, the log service and the installation list.
        _ctxMgr = ContextManagerFactory.getInstance();
        _logService = LogServiceFactory.getInstance();
        VirtualInstallationManager viMgr = VirtualInstallationManagerFactory.getInstance();
        _listVIs = viMgr.getAllVirtualInstallations();

        // Recovery runs only when this node runs workers. It hands tasks this node left ASSIGNED
        // or RUNNING, for example after a crash, to their operations.
        if(_nTasks > 0)
        {
            dealwithRecover(_strMachineName);
        }

        // Records the global limit for each copy concurrency group in the database, using the
        // values read by serviceInit.
        QueueTaskLimitsDAO.Factory.getInstance().setTaskGlobalConcurrency(CONCURRENCY_GROUP_FOR_USER_LAUNCHED_COPY_PROCESS,
            _nCopies);
        QueueTaskLimitsDAO.Factory.getInstance().setTaskGlobalConcurrency(CONCURRENCY_GROUP_FOR_INTEGRATION_TRIGGERED_COPY_PROCESS,
            _nBackgroundCopies);
    }

    /**
     * Add a task to the queue.
     *
     * @param task
     * @throws ValidationException
     * @throws PersistenceException
     */
    public void addTask(QueueTask task)
        throws PersistenceException, ValidationException
    {
        // Status and entry node are always overwritten, so any values the caller set on the task
        // are ignored before it is persisted.
        task.setStatus(QueueTask.Status.WAITING);
        task.setEntryNode(_strMachineName);

        QueueTaskDbPersister persister = QueueTaskDbPersister.Default.getInstance();
        persister.persist(task);
    }

    /**
     * Run a task in a thread now.
     * @param taskId  - The task to run.
     * @see #addTask(QueueTask)
     */
    public Thread runTaskImmediately(Id taskId)
    {
        // The thread works even when no pool threads run. It passes taskId to get_next_task and
        // exits after that one task, and the caller gets the thread back so it can join it.
        WorkerThread worker = new WorkerThread(taskId);
        worker.start();
        return worker;
    }

    /**
     * Called to recover the queued tasks owned by a node, or "machine", specified by name.
     * @param deadNodeMachineName Must be a unique key identifying the dead node
     */
    public void recoverQueuedTasksForDeadNode(String deadNodeMachineName)
    {
        // Lets another node's tasks be recovered by this node under the dead node's name.
        dealwithRecover(deadNodeMachineName);
    }

    /**
     * Each installation is handled on its own; a failure loading one installation's tasks is
     * logged and the next installation still runs, and a failure recovering one task does not stop
     * the others.
     */
    protected void dealwithRecover(String nodeMachineName)
    {
        for(VirtualInstallation vInst : _listVIs)
        {
            try
            {
                BbPersistenceManager bbPm = BbPersistenceManager.getInstance(vInst);
                QueueTaskDbLoader loader = (QueueTaskDbLoader)bbPm.getLoader("QueueTaskDbLoader");
                List<QueueTask> list = loader.loadByProcessingNodeAndStatus(nodeMachineName, QueueTask.Status.ASSIGNED);
                // ASSIGNED tasks come first, then RUNNING ones, in one list; this relies on the
                // loader returning a list that can be added to.
                list.addAll(loader.loadByProcessingNodeAndStatus(nodeMachineName, QueueTask.Status.RUNNING));

                for(QueueTask task : list)
                {
                    // Unknown types resolve to NullQueuedOperation, so qo is never null here.
                    QueuedOperation qo = getQueuedOperation(task);

                    try
                    {
                        qo.recoverDuringStartup(new InternalQueueTask(vInst, task));
                    }
                    catch(Exception e)
                    {
                        _logService.logError("Unable to recover the task: " + task.getTitle(), e);
                    }
                }
            }
            catch(Exception e)
            {
                _logService.logError("Unable to recover the task", e);
            }
        }
    }

    /**
     * Find the next task in the queue for the current node that needs to run,
     * checking each VI in turn.
     * @param singleTaskId  A single task id to look for if we want to run this task immediately
     * @return internal queue task, <code>null</code> when no tasks found
     */
    protected InternalQueueTask getNextTask(Id singleTaskId)
    {
        // Installations are checked in list order and the first that yields a task wins, so
        // earlier installations are served first on every poll.
        for(VirtualInstallation vInst : _listVIs)
        {
            try
            {
                BbPersistenceManager bbPm = BbPersistenceManager.getInstance(vInst);
                GetNextTaskQuery query = new GetNextTaskQuery(singleTaskId);
                bbPm.runDbQuery(query, null, true);

                // The id stays UNSET when the procedure returned no row or out value, which means
                // this installation has nothing for this node.
                if(query.getTaskId() != null && query.getTaskId().isSet())
                {
                    QueueTaskDbLoader loader = (QueueTaskDbLoader)bbPm.getLoader("QueueTaskDbLoader");

                    return new InternalQueueTask(vInst, loader.loadById(query.getTaskId()));
                }
            }
            catch(Exception e)
            {
                // A constraint violation on "locks_pk" is swallowed without logging and that
                // installation simply yields no task this round; any other failure is logged
                // before moving on.
                if(!ExceptionUtil.isSqlConstraintViolation(e, "locks_pk"))
                {
                    _logService.logError("Failure occurred trying to retrieve next queued task.", e);
                }
            }
        }

        // Null means no installation had a task ready; pool workers then sleep and single-task
        // workers start waiting.
        return null;
    }

    /**
     * dispatcher=true makes each call its own NewRelic transaction, named below from the task
     * type.
     */
    @Trace(dispatcher=true)
    private void processTask(InternalQueueTask intTask)
        throws InterruptedException
    {
        // set name to ultimately appear in new relic transaction name
        QueueTask task = intTask.getQueueTask();
        NewRelic.setTransactionName("Job", "QueuedTask: " + task.getType());
        NewRelic.addCustomParameter("TaskTitle", task.getTitle());


        // Set before the operation runs so that progress updates made inside execute find this
        // task.
        threadLocalTaskId.set(task.getId());
        QueueTaskDbPersister persister;
        QueuedOperation op;

        try
        {
            // Binds the task's installation and initiator user to this thread so that the
            // operation runs in that context; if this fails the task is skipped after logging.
            ContextImpl ctx = (ContextImpl)_ctxMgr.setContext(intTask._vInst);
            ctx.setUserId(intTask._task.getInitiatorUserId());
            persister = QueueTaskDbPersister.Default.getInstance();
            op = null;
        }
        catch(Exception e)
        {
            // this should almost never happen
            _logService.logError("Failure occurred trying to process a queued task.", e);
            return;
        }

        try
        {
            // RUNNING and the start date are saved before execution, so startup recovery can find
            // the task if the node stops mid-run.
            task.setStatus(QueueTask.Status.RUNNING);
            Calendar cNow = Calendar.getInstance();
            task.setStartDate(cNow);
            persister.persist(task);
            op = getQueuedOperation(task);

            // Installed before execute so updateTaskProgress can weight each group's completion.
            progressPercentageList.set(op.getProgressPercentage());


            // The string returned becomes the task's stored results and is later resolved for the
            // email.
            String strResults = op.execute();

            // Operations that delete immediately leave no row behind and never send a completion
            // email.
            if(op.isDeleteTaskImmediately())
            {
                persister.deleteById(task.getId());
            }
            else
            {
                task.setStatus(op.getStatus());
                task.setEndDate(Calendar.getInstance());
                task.setResults(strResults);
                // Progress is forced to 100 on completion, whatever partial value
                // updateTaskProgress last saved.
                task.setProgress(100);
                persister.persist(task);

                // On success, email goes out only when the operation enables it; on failure, the
                // user is notified whenever the operation was resolved.
                if(op.isEmailEnabled())
                {
                    notifyUser(intTask, op);
                }
            }
        }
        catch(InterruptedException e)
        {
            // Rethrown without saving, so the row stays RUNNING and the worker can mark itself
            // interrupted.
            throw e;   
        }
        catch(Throwable t)
        {
            // ThreadDeath handling is left to ExceptionUtil before the failure is recorded.
            ExceptionUtil.checkForThreadDeath(t);

            // The stack trace is written into the results text so that it is stored with the task
            // and shown in the email.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("An error occurred during process execution.");
            t.printStackTrace(pw);

            task.setStatus(QueueTask.Status.COMPLETE_ERRORS);
            task.setEndDate(Calendar.getInstance());
            task.setResults(sw.toString());
            task.setProgress(100);
            try
            {
                persister.persist(task);
            }
            catch(Exception e)
            {
                _logService.logWarning("Unable to update queued task to reflect failed status.", e);
                // When the failed status cannot be saved, no email is sent.
                return;
            }

            // op is null when the failure came before it was resolved, for example when saving the
            // RUNNING status failed.
            if(op != null)
            {
                notifyUser(intTask, op);
            }
            return;
        }
        finally
        {
            // Cleared for every outcome because pool workers loop to the next task on the same
            // thread, and stale ids or groups would otherwise reach it.
            threadLocalTaskId.remove();
            progressPercentageList.remove();

            _ctxMgr.releaseContext();
        }
    }

    /**
     * Resolves the operation for the task's type and initializes it with this task before use.
     */
    private QueuedOperation getQueuedOperation(QueueTask task)
    {
        QueuedOperation op = getQueuedOperation(task.getType());
        op.init(task);
        return op;
    }

    /**
     * Get a string value from a resource bundle.
     */
    protected static String buildString(String locale, String bundle, String key)
    {
        // Looks up key in the named bundle for the given locale.
        return BundleManagerFactory.getInstance().getBundle(bundle, locale).getString(key);
    }

    /**
     * Get a string from a resource bundle and apply a list of variable replacements.
     */
    protected static String buildString(String locale, String bundle, String key, Object[] args)
    {
        return BundleManagerFactory.getInstance().getBundle(bundle, locale).getString(key, args);
    }

    /**
     * Construct and send a notification message for the a finished task to 
     * the user who initiated the task.
     *
     * @param intTask InternalQueueTask containing the virtual installation context for the task.
     * @param op The queued operation this method should notifiy and email the user about
     */
    public void notifyUser(InternalQueueTask intTask, QueuedOperation op)
    {
        // Works in two phases: it first loads the recipient and sender, then builds and sends the
        // message. Any failure is logged as a warning and never reaches the caller.
        User user;
        User admin;
        String szTitle;
        QueueTask task;
        String strEmail;

        try
        {
            BbPersistenceManager bbPm = BbPersistenceManager.getInstance(intTask._vInst);
            UserDbLoader loader = (UserDbLoader)bbPm.getLoader("UserDbLoader");

            task = intTask._task;
            szTitle = task.getTitle();

            // Tasks without an initiator produce no mail.
            if(!task.getInitiatorUserId().isSet())
            {
                _logService.logInfo("Skipping notification: no user associated with task: " + szTitle);
                return;
            }

            user = loader.loadById(task.getInitiatorUserId());
            // The sender is the account with user name "administrator" in the task's installation.
            admin = loader.loadByUserName("administrator");
            strEmail = user.getEmailAddress();
            _logService.logInfo("Getting email address to send notification to user: " + szTitle + " address: " +
                                strEmail);

            // A user without an email address is skipped without logging.
            if(null == strEmail || strEmail.length() == 0)
            {
                return;
            }
        }
        catch(Exception e)
        {
            _logService.logWarning("Failed to retrieve user email address for notification.", e);
            return;
        }

        
        EmailExtraInfo emailExtraInfo = null;
        File attachment = null;
        try
        {
            String locale = user.getLocale();            
            String summary = op.getStatusSummary(locale);
            String body = op.getStatusDetail(locale);
            
            // An empty summary is how an operation opts out of mail for this outcome.
            if(StringUtil.isEmpty(summary))
            {
                _logService.logInfo("Skipping notification: No email subject for task: " + szTitle);
                return;
            }

            // The summary is followed by the host name in brackets; a summary "Done" on host "h1"
            // gives "Done [h1]".
            String subject = String.format("%s [%s]", summary, UrlUtil.getHostName(null));

            BbMail bbmail = BbMailManagerFactory.getInstance().createMessage();
            bbmail.setFrom(admin);
            bbmail.addTo(strEmail);
            bbmail.setSubject(subject);

            StringWriter buffer = new StringWriter();
            PrintWriter messageBody = new PrintWriter(buffer);

            if(StringUtil.notEmpty(body))
            {
                messageBody.println(body);
            }

            // Stored results may hold embedded bundle references, which are resolved into the
            // recipient's locale here.
            String results = LocalizationUtil.getEmbeddedBundleString(task.getPersistentResults(), locale);

            // With extra info, the results go into an attachment file in a unique temporary
            // directory rather than into the body.
            emailExtraInfo = op.getEmailExtraInfo();
            if(emailExtraInfo != null)
            {
                String emailBodyExtra = emailExtraInfo.getEmailBodyExtra();
                if(StringUtil.notEmpty(emailBodyExtra))
                {
                    messageBody.println(emailBodyExtra);
                }

                attachment = new File(FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory(), emailExtraInfo.getLogFileName());
                FileUtil.writeStringToFile(results, attachment);
                bbmail.addAttachment(attachment.getAbsolutePath());
                // When the log files are not kept in the content system, the detailed log is also
                // attached.
                if(!emailExtraInfo.areLogFilesSavedInCS()) {
                    // If not saved in content system, add detailed log file as an attachment, so we won't lose the log completely.
                    bbmail.addAttachment(emailExtraInfo.getLogFileHolder().getDetailedLogFile().getAbsolutePath());
                }
            }
            else
            {
                // No processor specific email attachments to add. Just include the results in the email body.
                messageBody.println();
                // Without extra info, a localized heading and the full results are appended to the
                // body.
                messageBody.println(buildString(locale, "platform", "platform.queuetask.notify.results"));
                messageBody.println();
                messageBody.println(results);
            }

            bbmail.setBody(buffer.toString());
            // The sender is not blind-copied on the message.
            bbmail.doNotBccSender();
            bbmail.send();
        }
        catch(Exception e)
        {
            _logService.logWarning("Unable to send email notification to user.", e);
        }
        finally
        {
            // Runs even when sending fails. The temporary attachment is removed, and the
            // operation's log files are cleaned up once the message has been sent or has failed.
            if(attachment != null)
            {
                attachment.delete();
            }

            if(emailExtraInfo != null)
            {
                emailExtraInfo.cleanupLogFiles();
            }            
        }
    }

    /**
     * Get the queued operation object from the queued operation extension point.
     */
    protected QueuedOperation getQueuedOperation(String type)
    {
        // Scans every extension at the "blackboard.platform.queuedOperation" point; the first
        // whose type code equals type is returned.
        ExtensionRegistry extSvc = ExtensionRegistryFactory.getInstance();
        Collection<QueuedOperation> extensions = extSvc.getExtensions("blackboard.platform.queuedOperation");

        for(QueuedOperation extension : extensions)
        {
            if(extension.getTypeCode().equals(type))
            {
                return extension;
            }
        }

        LogServiceFactory.getInstance().logError("Cannot find queued operation for type " + type);
        // A no-op operation is returned instead of null so that callers need no null checks.
        return new NullQueuedOperation();
    }

    /**
     * Indicate whether an operation type is visible.
     */
    public boolean isOperationVisible(String type)
    {
        // The first call for a type resolves the operation and caches its answer.
        Boolean result = IS_OPERATION_VISIBLE.get(type);
        if(null == result)
        {
            result = getQueuedOperation(type).isVisible();
            IS_OPERATION_VISIBLE.put(type, result);
        }
        return result;
    }

    public String getOperationDisplayName(String type)
    {
        // cache name per type and locale string
        String cacheKey = type + "-" + LocaleManagerFactory.getInstance().getLocale().getLocale();
        String result = OPERATION_LABEL.get(cacheKey);

        if(null == result)
        {
            result = getQueuedOperation(type).getDisplayName();
            OPERATION_LABEL.put(cacheKey, result);

        }
        return result;
    }
    
    /**
     * Query helper class to run a stored procedure that gets the PK1 of the next queued
     * task to be processed by this worker thread.
     *
     */
    private class GetNextTaskQuery extends StoredProcedureQuery
    {
        /**
         * Parameter names registered with the stored procedure, in order: node name, single task
         * id, then the output id.
         */
        private static final String PK1_PARAM = "pk1";
        private static final String NODE_NAME_PARAM = "node_name";
        private static final String SINGLE_TASK_PK1_PARAM = "singleTaskPk1";

        /**
         * Stays UNSET until results are processed, which getNextTask checks through isSet.
         */
        private Id _id = Id.UNSET_ID;
        private Id _singleTaskId;

        public GetNextTaskQuery(Id singleTaskId)
        {
            // Calls the "get_next_task" stored procedure; the input parameters are added before
            // the output one, and their order sets the column positions used below.
            super("get_next_task");
            _singleTaskId = singleTaskId;
            addInputParameter(NODE_NAME_PARAM);
            addInputParameter(SINGLE_TASK_PK1_PARAM);
            addOutputParameter(PK1_PARAM);
        }

        @Override
        protected void marshallParams(CallableStatement stmt)
            throws SQLException
        {
            // The node name comes from the enclosing manager; the single task id is the one passed
            // to getNextTask, which pool workers leave null.
            DbUtil.setString(stmt, getColumnPosition(NODE_NAME_PARAM), _strMachineName);
            Bb5Util.setId(stmt, getColumnPosition(SINGLE_TASK_PK1_PARAM), _singleTaskId);

            // The output parameter is registered only in out-parameter mode; otherwise the
            // ResultSet overload of processResults reads the id from column "pk1".
            if(!getUseResultSet())
            {
                stmt.registerOutParameter(getColumnPosition(PK1_PARAM), Types.BIGINT);
            }
        }

        @Override
        public void processResults(CallableStatement stmt) throws SQLException
        {
            _id = Bb5Util.unmarshallId(stmt, getColumnPosition(PK1_PARAM), QueueTask.DATA_TYPE, getContainer());
        }

        @Override
        public void processResults(ResultSet rst) throws SQLException
        {
            _id = Bb5Util.unmarshallId(rst, PK1_PARAM, QueueTask.DATA_TYPE, getContainer());
        }

        public Id getTaskId()
        {
            return _id;
        }
    }

    /**
     * generate the thread name for the worker thread to process a specific task.
     * @param taskId
     * @return Standard name of worker thread to process a task
     */
    private static String getWorkerThreadNameForTask(Id taskId)
    {
        // Single-task threads get this name at creation, and pool threads switch to it while
        // processing a task.
        return "QueuedTaskManager Worker Thread for task " + taskId.toExternalString();
    }

    /**
     * The thread that processes queued tasks.  One of these is created for every
     * concurrent task that is configured; each one checks all VIs for the next task
     * to process.
     *
     */
    private class WorkerThread extends Thread
    {
        /**
         * Supplies the random part of the idle wait.
         */
        private Random _random;
        private Id _singleTaskId;
        
        public WorkerThread(int nThreadNum)
        {
            super("QueuedTaskManager Worker Thread #" + nThreadNum);
            // Seeding with the time multiplied by the thread number gives threads started in the
            // same millisecond different seeds; at time t, threads 1 and 2 get seeds t and 2t, so
            // their polls drift apart.
            _random = new Random(System.currentTimeMillis() * nThreadNum);
        }

        public WorkerThread(Id taskId)
        {
            super(getWorkerThreadNameForTask(taskId));   // Name of thread matches the queued task
            _singleTaskId = taskId;
            // A single-task thread never sleeps with jitter, so the seed only needs to be valid.
            _random = new Random(System.currentTimeMillis() * 1);
        }

        @Override
        public void run()
        {
            try 
            {
                // This thread was created by QueuedTaskManager, inherit some stuff from original thread...
                if(null != _singleTaskId) 
                {
                    // Only single-task threads do this: it waits, with an argument of 30, for the
                    // launching thread's commit and clears inherited thread locals before the task
                    // row is queried.
                    ConnectionManager.getDefaultInstance().waitForCommitAndClearInheritedThreadLocals(30);
                }
            
                while(!isInterrupted())
                {
                    InternalQueueTask task = getNextTask(_singleTaskId);

                    if(null == task)
                    {
                        // The requested task was not returned, for example because it is already
                        // being processed. The thread polls its status every 3 seconds until it
                        // reaches COMPLETE, COMPLETE_ERRORS or INCOMPLETE or the row is gone, then
                        // exits; load errors are logged and retried.
                        if(null != _singleTaskId)
                        {
                            while(true) // wait until the single task has finished or no longer exists
                            {
                                try
                                {
                                    QueueTaskDbLoader loader = QueueTaskDbLoader.Default.getInstance();
                                    QueueTask runningTask = loader.loadById(_singleTaskId);
                                    QueueTask.Status status = runningTask.getStatus();
                                    if(status == QueueTask.Status.COMPLETE ||
                                       status == QueueTask.Status.COMPLETE_ERRORS ||
                                       status == QueueTask.Status.INCOMPLETE)
                                    {
                                        break;
                                    }
                                } catch (KeyNotFoundException e)
                                {
                                    break;
                                } catch (PersistenceException e)
                                {
                                    String msg = "Error loading task id " + _singleTaskId.toExternalString();
                                    LogServiceFactory.getInstance().logError(msg);
                                }
                            
                                sleep(3000);
                            }
                            break;
                        }
                        else
                        {
                            // Pool workers wait a jittered interval before checking again.
                            sleep(getSleepInterval());
                            continue;
                        }
                    }
                
                    Thread curThread = Thread.currentThread();
                    String origName = curThread.getName();
                    // The thread is renamed for the task's duration and restored in the outer
                    // finally block.
                    String newName = QueuedTaskManager.getWorkerThreadNameForTask(task.getQueueTask().getId());
                
                    try
                    {
                        curThread.setName(newName);
                        // Resolved without init, only to read the database priority the operation
                        // asks for.
                        QueuedOperation operation = QueuedTaskManager.this.getQueuedOperation(task.getQueueTask().getType());
                        ConnectionManager.Priority priority = operation.getDatabasePriority();
                       
                        if(null != priority)
                        {
                            _logService.logInfo("Running task [" + task._task.getPersistentTitle() + "] at priority: " + priority);
                            // The priority applies to this thread's database work until it is
                            // cleared after the task.
                            ConnectionManager.getDefaultInstance().setThreadPriority(priority);
                        }
                        
                        try
                        {
                            processTask(task);
                        }
                        catch(InterruptedException e)
                        {
                            // Restores the interrupt flag so that the finally block and the loop
                            // condition see the shutdown.
                            interrupt();
                        }
                        finally
                        {
                            // The priority is cleared only when the thread is not interrupted and
                            // a priority was set.
                            if(!isInterrupted() && null != priority)
                            {
                                _logService.logInfo("Resetting query priority for task [" + task._task.getPersistentTitle() + "]");
                                ConnectionManager.getDefaultInstance().clearDatabasePriority();
                            }
                            
                            // Connections left on the thread are released and reported under the
                            // task's thread name.
                            BbDatabase.releaseAllConnectionsOnThreadAndLogLeaks(newName);
                        }
                    }
                    catch(Throwable t)
                    {
                        ExceptionUtil.checkForThreadDeath(t);
                        QueuedTaskManager._logService.logError("Unexpected failure", t);
                    }
                    finally
                    {
                        curThread.setName(origName);
                        // Single-task threads stop after their one task, and interrupted pool
                        // threads stop here instead of polling again.
                        if(_singleTaskId != null || isInterrupted())
                        {
                            return;
                        }
                    }
                }
            } 
            catch(InterruptedException ie) 
            {
                /* if sleep is interrupted, something bad is happening...okay if server stopping */
                Thread.currentThread().interrupt();            
            }
        }

        private int getSleepInterval()
        {
            // With defaults this is 30000 plus nextInt(60000), so 30000 to 89999 ms; the check
            // avoids calling nextInt with 0, which does not accept a zero bound, and gives a fixed
            // wait.
            return _nSleepInterval + (_nSleepVariation > 0 ? _random.nextInt(_nSleepVariation) : 0);
        }
    }

    /**
     * A virtual installation context container paired with the active task it is running on behalf of.
     */
    public static final class InternalQueueTask
    {
        /**
         * Pairs a task with the installation it was loaded from, so processing and email use that
         * installation's persistence and context.
         */
        private final VirtualInstallation _vInst;
        private final QueueTask _task;

        public InternalQueueTask(VirtualInstallation vInst, QueueTask task)
        {
            _vInst = vInst;
            _task = task;
        }

        public QueueTask getQueueTask()
        {
            return _task;
        }

        public VirtualInstallation getVirtualInstallation()
        {
            return _vInst;
        }
    }

    /**
     * Get the latest import task of a course
     * @param course
     * @return QueueTask, <code>null</code> when the course has no valid import task id
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public static QueueTask getLatestTaskByCourse(Course course)
        throws KeyNotFoundException, PersistenceException
    {
        // The course records the id of its latest import task.
        Id importTaskId = course.getImportTaskId();
        // A missing or invalid id returns null without querying.
        if(!Id.isValid(importTaskId))
        {
            return null;
        }
        
        return QueueTaskDbLoader.Default.getInstance().loadById(importTaskId);
    }

    /**
     * Get current running task id, which is saved in ThreadLocal
     * @return Id current running task id
     */
    public static Id getCurrentTask()
    {
        // Null on threads that are not inside processTask.
        return threadLocalTaskId.get();
    }

    /**
     * Get the progress percentages of the current running task, which are saved in ThreadLocal
     * @return map of progress percentages by group name
     */
    public static Map<String, TaskProgressPercentage> getCurrentProgressPercentage()
    {
        return progressPercentageList.get();
    }

    /**
     * Update the current running task progress: sets the percent complete of the given
     * percentage group and recalculates the overall progress of the task, capped at 100.
     * @param percentGroup
     * @param progress
     */
    public static void updateTaskProgress(String percentGroup, int progress)
    {
        try
        {
            // Calls made outside a running task do nothing.
            Id taskId = threadLocalTaskId.get();
            if(!Id.isValid(taskId))
            {
                return;
            }

            QueueTask task = QueueTaskDbLoader.Default.getInstance().loadById(taskId);

            // A blank group name cannot be matched, so the update is abandoned with a warning.
            if(task == null || StringUtils.isBlank(percentGroup))
            {
                _logService.logWarning("The current task does not exist or not fine percentage of this step, calculate progress failed");
                return;
            }

            Map<String, TaskProgressPercentage> progressPercentages = getCurrentProgressPercentage();

            // Unknown groups, or operations without groups, are ignored silently.
            if(progressPercentages == null || progressPercentages.get(percentGroup) == null)
            {
                return;
            }

            //set the percentage completion of this steps on the fine percentage group
            progressPercentages.get(percentGroup).setPercentComplete(progress);

            int overallProgress = 0;

            //calculate the overall percentage complete
            for(Map.Entry<String, TaskProgressPercentage> progressPercentageEntry : progressPercentages.entrySet())
            {
                TaskProgressPercentage taskPercentage = progressPercentageEntry.getValue();
                // Each group adds its share of the total weighted by its completion, with integer
                // division per group; groups with totals 40 and 60 at 50% and 100% give 20 + 60 =
                // 80.
                overallProgress += (taskPercentage.getPercentTotal() * taskPercentage.getPercentComplete())/100;
            }

            // Capped because group totals can add up to more than 100.
            if(overallProgress > 100)
            {
                overallProgress = 100;
            }

            task.setProgress(overallProgress);
            // Every call loads and saves the task row, so progress is visible to other readers
            // right away.
            QueueTaskDbPersister.Default.getInstance().persist(task);
        }
        catch(PersistenceException e)
        {
            _logService.logWarning("Error loading task, calculate progress failed", e);
        }
        catch(ValidationException e)
        {
            _logService.logWarning("Error loading task is invalid or corrupt data, calculate progress failed", e);
        }
    }

    @Override
    public void learnStartupComplete()
    {
        // Workers start only after the whole platform has started; with _nTasks at 0 none are
        // created, and tasks run only through runTaskImmediately.
        _listThreads = new ArrayList<WorkerThread>(_nTasks);
        
        for(int i = 0; i < _nTasks; i++)
        {
            // Numbering starts at 1 so the seed multiplier is never 0, which would give every
            // thread numbered 0 the same seed.
            WorkerThread worker = new WorkerThread(i + 1);
            _listThreads.add(worker);
            worker.start();
        }
    }    
}
