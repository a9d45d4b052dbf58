package blackboard.platform.servlet;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

/**
 * A listner whose job is to write attribute additions to the http session to the log file.
 * Logging is enabled when the bb property bbconfig.logging.log.httpsessionattr is true and the
 * context parameter blackboard.httpsession.logging is not set to false.
 */
public class LoggingHttpSessionAttributeListener implements ServletContextListener, HttpSessionAttributeListener
{
  public static final String CONTEXT_PARAM_NAME = "blackboard.httpsession.logging";
  public static final String HTTPSESSION_ATTR_LOGGING_EXCLUDED_FILE = "config/httpsession-attr-logging-excluded.txt";
  public static final String LOG_NAME = "httpsession";

  /**
   * Resolved once per listener instance. attributeAdded still checks it for null and logs nothing
   * if it is missing.
   */
  private final Log _log = LogServiceFactory.getInstance().getConfiguredLog(LOG_NAME);

  /**
   * A list of attribute names that are not logged.
   */
  private List<String> _excludedNames;


  /**
   * Is any logging enabled for this application?  Requires the server level setting and is not
   * disabled by the application's context parameter.
   */
  private boolean _loggingEnabled = false;

  /**
   * When the context is initialized, set up the exclude file if necessary.
   * @param sce the context
   */
  public void contextInitialized(ServletContextEvent sce)
  {
    try
    {
      File file = ConfigurationServiceFactory.getInstance().resolveFile(HTTPSESSION_ATTR_LOGGING_EXCLUDED_FILE);
      // A missing file is not an error; it just means nothing is excluded.
      if (FileUtil.exists(file))
      {
        _excludedNames = FileUtilEx.readLinesFromFile(file, true, true);
      }
    }
    catch (InitializationException | IOException e)
    {
      LogServiceFactory.getInstance().logDebug("Error setting up http session attribute logging excluded list", e);
    }
    finally
    {
      // This always runs, so shouldLog never sees a null list, even after a read failure or a
      // missing file.
      if(null == _excludedNames)
      {
        _excludedNames = Collections.emptyList();
      }
    }

    // If the logger feature flag is on AND the log itself is enabled by app, log
    _loggingEnabled = Boolean.valueOf(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.logging" +
        ".log.httpsessionattr", "false")) && !"false".equalsIgnoreCase(
        sce.getServletContext().getInitParameter(LoggingHttpSessionAttributeListener.CONTEXT_PARAM_NAME));
  }

  /**
   * Nothing needs to be cleaned up
   * @param sce the context
   */
  public void contextDestroyed(ServletContextEvent sce)
  {

  }

  /**
   * If something is added to the session, log it unless it is in the excluded list.
   * @param event the event
   */
  @Override
  public void attributeAdded(HttpSessionBindingEvent event)
  {
    if(!_loggingEnabled || null == _log)
    {
      return; // skip it
    }

    String message;
    ServletContext context = event.getSession().getServletContext();
    if (shouldLog(event))
    {
      // The value is assumed non-null here; event.getValue() is dereferenced to name its class.
      message = "Attribute named [" + event.getName() + "] of class [" + event.getValue().getClass().getCanonicalName() +
        "] has been stored in session by [" + context.getContextPath() + "]";
      _log.logInfo(message);
    }
  }

  @Override
  public void attributeRemoved(HttpSessionBindingEvent event)
  {
    // noop
  }

  @Override
  public void attributeReplaced(HttpSessionBindingEvent event)
  {
  // noop
  }

  private boolean shouldLog(HttpSessionBindingEvent event)
  {
    // This is an exact, case-sensitive match on the whole attribute name, against the lines read
    // from the exclude file.
    return !_excludedNames.contains(event.getName());
  }

}
