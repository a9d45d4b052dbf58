package blackboard.platform.ultra;

import blackboard.platform.BbServiceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;

import java.util.Collection;

/**
 * Queued Operation to handle post-enablement of Ultra UI tasks. Requires interfaces to run for the
 * extension point blackboard.platform.ultraEnabledTask. This way tasks can be asynchronously
 * created for service implementations, integrations etc.
 * When this task is created the arguments in the QueuedTask must be a toString of the the boolean 
 * first time enabled (E.g. Boolean.toString(true)).
 * This is so that post enablement logic in this task can tell whether Ultra UI is enabled
 * for the first time.
 */
public class UltraEnabledQueuedOperation extends BaseQueuedOperation
{
  public static final String TYPE_CODE = "ultraEnabledQueuedOperation";
  public static final String DISPLAY_NAME = "admin.ultra.enabled.task.display.name";
  
  private static final String LOGNAME = "bb-ultra-enabled-log";
  private static final String LOGFILE = "logs/bb-ultra-enabled-log.txt";

  @Override
  public String execute() throws InterruptedException
  {
    Collection<UltraEnabledTask> extensions = ExtensionRegistryFactory
        .getInstance().getExtensions(UltraEnabledTask.EXTENSION_POINT);
    int extFinished = 0;
    String result;
    Log log = getLog();
    // Only "true", ignoring case, parses to true. A null or any other argument means Ultra was
    // re-enabled rather than enabled for the first time.
    Boolean firstTimeEnabled = Boolean.parseBoolean(_task.getArguments());
    
    // Each extension runs even if an earlier one failed. Only RuntimeException is caught and
    // logged; an Error ends the task.
    for(UltraEnabledTask extension : extensions){
      try{
        extension.run(log, firstTimeEnabled);
        extFinished++;
      } catch (RuntimeException e) {
        log.logError("An error occurred running " + extension.toString() +
            " while enabling Ultra UI", e);
      }
    }
    
    // With no extensions, 0 equals 0 and the task is COMPLETE. For example, with three extensions
    // of which one throws, the status is COMPLETE_ERRORS and the message gets 1 and 3.
    if(extFinished == extensions.size()) {
      _status = QueueTask.Status.COMPLETE;
      //The Ultra UI enabled task has been run succesfully.
      result = BundleUtil.getFormattedMessage("admin", "admin.ultra.enabled.task.success", extFinished, extensions.size());
    }else {
      _status = QueueTask.Status.COMPLETE_ERRORS;
      //The Ultra UI enabled task posted errors when running.
      result = BundleUtil.getFormattedMessage("admin", "admin.ultra.enabled.task.failure", extensions.size()-extFinished,  extensions.size());
    }
    return result;
  }

  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  @Override
  public String getDisplayName()
  {
    //Ultra UI enabled tasks.
    return BundleUtil.getMessage("admin", DISPLAY_NAME);
  }

  public static QueueTask createTask(Boolean firstTimeEnabled) 
  {
    QueueTask task = new QueueTask();
    task.setType(TYPE_CODE);
    // The title encodes the same bundle and key that getDisplayName resolves.
    task.setTitle("admin|"+DISPLAY_NAME);
    // The initiator is the user in the context that creates the task, not the one that runs it.
    task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
    // firstTimeEnabled must not be null, or toString throws NullPointerException. execute parses
    // this string back.
    task.setArguments(firstTimeEnabled.toString());
    return task;
  }
  
  private Log getLog() {
    LogService ls = LogServiceFactory.getInstance();
    Log log = ls.getConfiguredLog(LOGNAME);
    // The first run defines the dedicated file log; later runs find it already configured.
    if (log == null) {
      try {
        // Make the properties file
        ls.defineNewFileLog(LOGNAME, LOGFILE, LogService.Verbosity.DEBUG, false);
        // Resolve the property file created above
        log = ls.getConfiguredLog(LOGNAME);
      } catch (BbServiceException e) {
        ls.logError("There was a error creating the log " + LOGNAME, e);
      } finally {
        // An error occurred trying to create the property file. Use the default log.
        if (log == null) {
          // Falls back to the default log so that execute never receives a null log.
          log = ls.getDefaultLog();
        }
      }
    }
    return log;
  }
}
