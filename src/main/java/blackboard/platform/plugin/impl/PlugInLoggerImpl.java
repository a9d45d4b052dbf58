/*
 * Adapts the installer's Logger to platform logging. Each message goes to the configured "plugins"
 * log, or to the default log when none is configured. Progress tracking and close do nothing, and
 * stream returns null.
 */
package blackboard.platform.plugin.impl;

import blackboard.db.logging.Logger;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.io.IOException;
import java.io.OutputStream;

public class PlugInLoggerImpl extends Logger
{
  public void close() throws IOException
  {
    // no-op
  }

  public void log(String text, Verbosity loglevel)
  {
    // A Verbosity value not among these four cases matches nothing, and the text is dropped.
    switch(loglevel)
    {
      case Debug:
        getLogger().logDebug(text);
        break;
      case Error:
        getLogger().logError(text);
        break;
      case Info:
        getLogger().logInfo(text);
        break;
      case Warning:
        getLogger().logWarning(text);
        break;
    }
  }

  public void log(Throwable t)
  {
    // Every Throwable is logged at error level under one fixed installation message.
    getLogger().logError("Error encountered during plug-in installation", t);
  }

  public void setProgress(int progress, String status)
  {
    // no-op
  }

  public void startProgress(int length, String status)
  {
    // no-op
  }

  public void stopProgress()
  {
    // no-op
  }
  
  private Log getLogger()
  {
    LogService svc = LogServiceFactory.getInstance();
    Log pluginsLog = svc.getConfiguredLog("plugins");
    // The log is resolved on every call rather than cached.
    return pluginsLog == null ? svc.getDefaultLog() : pluginsLog;
  }

  public OutputStream stream()
  {
    return null;
  }

}
