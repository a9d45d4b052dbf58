/*
 * Processes plugin install requests sent through the queue named "plugin": deliverMessage puts a
 * PlugInMessage on it, and onMessage parses it and walks the dependency-graph JSON array from its
 * last entry back to its first. For each entry, onMessage finds or takes the package, installs and
 * enables it, and reports steps 0 to 3 to the task progress tracker under that entry's taskId. A
 * failure in one entry is logged, marked Error on that task and recorded in the email info, and
 * the loop goes on to the next entry. A validation failure marks every entry as failed. At the
 * end, an uploaded package file is deleted and one summary email is sent.
 */
package blackboard.platform.plugin.messagequeue;

import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.AbstractMessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.platform.messagequeue.MessageQueueServiceFactory;
import blackboard.platform.plugin.BadPackageDefException;
import blackboard.platform.plugin.PackageInstaller;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.discovery.PlugInDiscoveryException;
import blackboard.platform.plugin.discovery.PlugInDiscoveryManager;
import blackboard.platform.taskprogress.TaskProgressTrackerService;
import blackboard.platform.taskprogress.TaskProgressTrackerService.State;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * This is the entry point for all the plugin message queue handling in Blackboard.
 */
public class PlugInMessageQueueHandler extends AbstractMessageQueueHandler
{ 
  
  /**
   * Used both to look up the queue in deliverMessage and as the resource bundle name in getBundle.
   */
  private static final String MESSAGE_QUEUE_NAME = "plugin";
  
  /**
   * This is the plugin installation task type.
   */
  public static final String PLUGIN_INSTALL_TASK = "bb.plugin.install.task";
  
  /**
   * Number of logical installation steps (download, install and enable).
   */
  public static final int TOTAL_LOGICAL_EXECUTIONS = 3; 

  /**
   * Constructs the PlugInMessageQueueHandler.
   */
  public PlugInMessageQueueHandler()
  {
    super(MESSAGE_QUEUE_NAME, true);
  }

  /**
   * Helper method used to deliver a message to the message queue.
   *
   * @param message PlugInMessage
   * @throws MessageQueueException MessageQueueException
   */
  public static void deliverMessage(PlugInMessage message) throws MessageQueueException
  {
    // Sends the message's MessageQueueMessage form; onMessage turns it back into a PlugInMessage
    // with PlugInMessage.parseMessage.
    MessageQueue queue = MessageQueueServiceFactory.getInstance().getQueue(MESSAGE_QUEUE_NAME);
    queue.sendMessage(message.getMessageQueueMessage());
  }

  @Override
  public void onMessage(MessageQueueMessage message) throws Exception
  {      
    PlugInMessage pluginMsg = PlugInMessage.parseMessage(message);
    // Collects status messages and exceptions for every plugin in the graph; they go out in the
    // single email sent in the finally block.
    PlugInEmailInfo emailInfo = new PlugInEmailInfo(pluginMsg.getUserId());
    JSONArray pluginsJSON = JSONArray.fromObject(pluginMsg.getPluginsDependencyGraph());
    // Starting the iterator at size() puts it past the last element, so previous() returns the
    // entries in reverse order. The ValidationException handler reuses this iterator.
    ListIterator<JSONObject> ite = pluginsJSON.listIterator(pluginsJSON.size());
    
    try
    {
      // Runs before any previous() call, so when it throws, the iterator is still at the end and
      // the catch block below covers every entry.
      pluginMsg.validate();
      
      // start from the end of the list which should be the deepest dependent plugin
      while (ite.hasPrevious())
      {
        JSONObject pluginJSON = ite.previous();
        String vendor = pluginJSON.getString("vendor");
        String handle = pluginJSON.getString("handle");
        String version = pluginJSON.getString("version");
        String taskId = pluginJSON.getString("taskId");
        StringBuilder statusMessage = new StringBuilder();

        try
        {
          // True only for the entry at index 0, which is handled last. For a graph [A, B, C], the
          // order is C, B, A, and only A sets the plugin identity on the email.
          boolean isPrimary = !ite.hasPrevious();
          if (isPrimary)
          {
            emailInfo.setPluginVendor(vendor);
            emailInfo.setPluginHandle(handle);
            emailInfo.setPluginVerison(version);
          }

          // update the task progress first
          updpateTaskProgress(taskId, 0, State.InProgress, "install.plugin.task.result.downloading");
          
          // Any failure from here on skips the remaining steps for this entry only; the catch
          // blocks report it and the loop continues.
          PackageInstaller pkgInstaller = getPackageInstaller(pluginMsg, vendor, handle, version, isPrimary);

          // update the task progress
          updpateTaskProgress(taskId, 1, State.InProgress, "install.plugin.task.result.installing");

          // perform the install
          pkgInstaller.install();

          // update the task progress
          updpateTaskProgress(taskId, 2, State.InProgress, "install.plugin.task.result.enabling");

          // generate message
          generateMessages(pkgInstaller, statusMessage, isPrimary);

          // enable the plugin
          enablePlugin(pkgInstaller.getPackageDef().getPlugIn(), statusMessage);
          
          // update the task progress
          updpateTaskProgress(taskId, TOTAL_LOGICAL_EXECUTIONS, State.Complete, "install.plugin.task.result.complete");
          
          // Added only after every step succeeds; on failure, handleException adds whatever
          // statusMessage holds so far plus the error text.
          emailInfo.addMessage(statusMessage.toString());
        }
        catch (PlugInDiscoveryException pde)
        {
          // A discovery failure gets a generic message that does not name the plugin.
          String msg = getBundle().getString("install.failure");
          handleException(msg, taskId, pde, emailInfo, statusMessage);
        }
        catch (Exception exp)
        {
          // The bundle text is filled in with vendor, handle and version, so the email and log
          // identify which plugin failed.
          String msg = getBundle().getString("install.plugin.failure", new Object[] {vendor, handle, version});
          handleException(msg, taskId, exp, emailInfo, statusMessage);
        }        
      }
    } 
    catch(ValidationException exp)
    {
      // update each plugin's task progress status and generate the status message
      while (ite.hasPrevious())
      {
        JSONObject pluginJSON = ite.previous();
        String vendor = pluginJSON.getString("vendor");
        String handle = pluginJSON.getString("handle");
        String version = pluginJSON.getString("version");
        String taskId = pluginJSON.getString("taskId");
        // Same rule as in the main loop: the last entry handled, index 0, is the primary one.
        boolean isPrimary = !ite.hasPrevious();
        if(isPrimary)
        {
          emailInfo.setPluginVendor(vendor);
          emailInfo.setPluginHandle(handle);
          emailInfo.setPluginVerison(version);
        }
        StringBuilder statusMessage = new StringBuilder();
        // The same ValidationException is reported against each entry, so each task ends in the
        // Error state at step 3.
        String msg = getBundle().getString("install.plugin.failure", new Object[] {vendor, handle, version});
        handleException(msg, taskId, exp, emailInfo, statusMessage);
      }
    }
    finally
    {
      // checking and deleting the primary package
      if (pluginMsg.isUploadBuildingBlockScenario())
      {
        // Runs after success, failure or validation error alike. A file that cannot be deleted is
        // only logged, so the email is still sent.
        File primaryPackageFile = new File(pluginMsg.getUploadPluginFilePath());

        if (!FileUtil.delete(primaryPackageFile))
        {
          LogServiceFactory.getInstance().logError(
            "Cannot delete package after installation " + primaryPackageFile.getAbsolutePath());
        }
      }

      PlugInEmailUtil emailUtil = new PlugInEmailUtil(emailInfo);
      emailUtil.sendBbEmail();
    }
  }
  
  /**
   * Creates the installer for the uploaded package when it is the primary plugin of an upload,
   * otherwise for the package found through plugin discovery.
   */
  private PackageInstaller getPackageInstaller(PlugInMessage pluginMsg, String vendor, String handle, String version, 
    boolean isPrimary) throws BadPackageDefException, PlugInDiscoveryException
  {
    PackageInstaller pkgInstaller = null;
    // Only the primary plugin of an upload uses the uploaded file. Dependents, and primaries
    // outside the upload case, are found by vendor, handle and version through discovery.
    if (isPrimary && pluginMsg.isUploadBuildingBlockScenario())
    {
      File packageFile = new File(pluginMsg.getUploadPluginFilePath());
      pkgInstaller = new PackageInstaller(packageFile);
    }
    else
    {
      PlugInDiscoveryManager mgr = PlugInDiscoveryManager.Factory.getInstance();
      File dependentPlugin = mgr.discoverPlugIn(vendor, handle, version, isPrimary);
      pkgInstaller = new PackageInstaller(dependentPlugin);
    }
    return pkgInstaller;
  }
  
  private BbResourceBundle getBundle() 
  {
    // Fetched again on each call; the bundle shares its name with the queue.
    final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(MESSAGE_QUEUE_NAME);
    return bundle;
  }
    
  /**
   * Prepares a list of warnings
   */  
  private void formatWarnings(List<ValidationWarning> warnings, StringBuilder buf)
  {
    // Each non-null warning is written as "<br>" plus its error text, plus a space and its
    // constraint when that is not empty, followed by one closing "<br>". For warnings (e1, c1) and
    // (e2, empty), this gives "<br>e1 c1<br>e2<br>". An empty list adds just " ", which keeps the
    // summary apart from the enabled text added next by enablePlugin.
    if(!warnings.isEmpty())
    {
      for(ValidationWarning warn : warnings)
      {
        if(null != warn )
        {
          buf.append("<br>");
          buf.append(warn.getError());
          if(StringUtil.notEmpty(warn.getConstraint()))
          {
            buf.append(" ").append(warn.getConstraint());
          }
        }
      }
      buf.append("<br>");
    }else
      buf.append(" ");
  }
  
  /**
   * Generates the list of administrator messages provided by the PackageInstaller object
   * 
   * @param installer PackageInstaller
   */
  private void generateMessages(PackageInstaller installer, StringBuilder statusMessage, boolean isPrimary)
  {
    // This PlugIn comes from the installer's package definition and is the same one enablePlugin
    // receives next.
    PlugIn plugIn = installer.getPackageDef().getPlugIn();
    BbResourceBundle bundle = getBundle();
    // Summary information
    if (isPrimary)
    {
      statusMessage.append(bundle.getString("install.primary.plugin.success", plugIn.getName()));
    } else
    {
      statusMessage.append(bundle.getString("install.dependent.plugin.success", plugIn.getName()));
    }
    
    // Adds a note when the installer reports that Web Services are included in the package.
    if (installer.isWebservicesIncluded())
    {
      // Successful install with Web Services being registered
      statusMessage.append(" ").append(bundle.getString("install.success.with.ws"));
    }

    // Aggregate any warnings and errors
    List<ValidationWarning> warnings = new ArrayList<ValidationWarning>();
    // Installer warnings come first, followed by up to three permission notices from the plugin,
    // each added only when it is not null.
    warnings.addAll(installer.getWarnings());
    if (plugIn.getPluginPermissionError() != null)
    {
      warnings.add(plugIn.getPluginPermissionError());
    }

    if (plugIn.getPluginPermissionWarning() != null)
    {
      warnings.add(plugIn.getPluginPermissionWarning());
    }

    if (plugIn.getModifiedPermissionWarning() != null)
    {
      warnings.add(plugIn.getModifiedPermissionWarning());
    }

    formatWarnings(warnings, statusMessage);
  }
  
  @SuppressWarnings("boxing")
  private void enablePlugin(PlugIn plugIn, StringBuilder statusMessage) throws PersistenceException
  {
    // If successfully installed, enable the plug-in
    PlugInManager pinMgr = PlugInManagerFactory.getInstance();
    // Enables the plugin by id; the status text is added only after this call returns without an
    // exception.
    pinMgr.enablePlugIn(plugIn.getId());
    statusMessage.append(getBundle().getString("install.plugin.enabled"));
    if (pinMgr.hasDisabledAndNoModuleGroupModules(plugIn.getId()))
    {
      // The Building Block was successfully enabled, but there are
      // modules that are disabled and not in a Module Group; this notice
      // is to alert the Administrator that the Building Block modules
      // require additional configuration
      statusMessage.append(" ").append(getBundle().getString("action.enabled.module.disabled"));
    }
  }
  
  /**
   * The bundle text is looked up outside the try, so a missing key still propagates. Failures in
   * getting or updating the tracker are only logged, so progress reporting never stops an install.
   */
  private void updpateTaskProgress(String taskIdentifier, int completedSteps, State state, String resultBundleKey)
  {
    String taskResult = getBundle().getString(resultBundleKey);
    try
    {
      TaskProgressTrackerService taskProgressTracker = TaskProgressTrackerService.Factory.getInstance();
      taskProgressTracker.updateTaskProgress(taskIdentifier, completedSteps, state, taskResult);
    }
    catch (Exception exp)
    {
      String msg = String.format("Exception occured updating task progress for %s", taskIdentifier);
      LogServiceFactory.getInstance().logError(msg, exp);
    }
  }
  
  /**
   * Used by both catch paths. It logs the error, adds the message and the exception text to the
   * status, and marks the task Error at the final step, TOTAL_LOGICAL_EXECUTIONS. Unlike a
   * successful install, it also adds the exception itself to the email info.
   */
  private void handleException(String msg, String taskId, Exception exp, PlugInEmailInfo emailInfo, StringBuilder statusMessage)
  {
    LogServiceFactory.getInstance().logError(msg, exp);
    statusMessage.append(msg);
    // A null exception message is appended as the text "null".
    statusMessage.append(" ").append(exp.getMessage());
    updpateTaskProgress(taskId, TOTAL_LOGICAL_EXECUTIONS, State.Error, "install.plugin.task.result.failed");
    emailInfo.addMessage(statusMessage.toString());
    emailInfo.addException(exp);
  }
}
