/*
 * Routes web-service log messages to a per-service file, the shared common file or the platform
 * default log, chosen on each call from the web service name in the calling thread's
 * WebserviceContext and that service's configured log type. initializeLogging defines the files
 * with the log service. Each log call then picks a logger, applies the configured verbosity to it,
 * and prefixes the message with a level tag and the context's string form.
 */
package blackboard.platform.ws;

import blackboard.platform.BbServiceException;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

/**
 *
 * Encapsulates logging in Web Services so that, if desired, calls to different web services
 * can be logged to different files.
 *
 */
public final class WebserviceLogger
{
    public static final String WS = "ws";
    public static final String LOG_EXT = ".log";
    public static final String COMMON_LOG_NAME = "WS_common.log";
    private static final String WEBSERVICE_LOG = "logs/ws/";
    /**
     * Resolves to logs/ws/WS_common.log; the same string serves as both log name and file path.
     */
    private static final String WEBSERVICE_COMMON_LOG = WEBSERVICE_LOG +
                                                        COMMON_LOG_NAME;
    private static final String INFO = "Info: ";
    private static final String ERROR = "Error:";
    private static final String DEBUG = "Debug:";
    private static final LogService _logService = LogServiceFactory.getInstance();
    private static final WebserviceLogger _instance = new WebserviceLogger();

    private WebserviceLogger()
    {}

    public static WebserviceLogger getInstance()
    {
        return _instance;
    }

    public static void initializeLogging(String webservice)
    {
        // For example, web service Grade defines logs/ws/Grade.log as well as the common log.
        initializeOneLogfile(WEBSERVICE_LOG + webservice + LOG_EXT);
        initializeOneLogfile(WEBSERVICE_COMMON_LOG);
    }

    private static void initializeOneLogfile(String logFile)
    {
        Log log = _logService.getConfiguredLog(logFile);
        try {
            // A log already configured under this name is reused, so repeated calls for the same
            // service define nothing new.
            if(log == null) {
                _logService.defineNewFileLog(logFile, logFile, LogService.Verbosity.DEFAULT, false);
            }
        } catch(final BbServiceException bse) {
            // oh well, have to use another log
            _logService.getDefaultLog().logError("Failed to create webservice log file " + logFile, bse);
        }
    }

    private Log getLogger()
    {
        // getFromThread creates a context when none exists, so the name is then Unknown and the
        // common log is chosen.
        WebserviceContext ws = WebserviceContext.getFromThread();
        String webservice = ws.getWebservice();
        PerService.LogType logType = WebserviceConfiguration.getLogType(webservice);
        Log logger = null;
        if(logType != PerService.LogType.Common && !webservice.equals(WebserviceContext.UNKNOWN)) {
            // LogType None sends messages to the platform default log rather than dropping them,
            // because a null logger falls through to it below; a per-service log that
            // initializeLogging has not defined also yields null and so the default log.
            if(logType != PerService.LogType.None) {
                logger = _logService.getConfiguredLog(WEBSERVICE_LOG +
                                                      webservice +
                                                      LOG_EXT);
            } else {
                logger = null;
            }
        } else {
            logger = _logService.getConfiguredLog(WEBSERVICE_COMMON_LOG);
        }
        if(logger != null) {
            LogService.Verbosity verbosity = WebserviceConfiguration.getLogLevel(webservice);
            // The configured level is reapplied to the shared Log object on every message.
            logger.setVerbosityLevel(verbosity);
        }
        if(logger == null) {
            return (LogServiceFactory.getInstance().getDefaultLog());
        }
        return (logger);
    }

    private String constructMessage(String prefix, String message)
    {
        WebserviceContext ws = WebserviceContext.getFromThread();
        // Example: prefix Error: with a context of transport http, unknown from address, web
        // service Grade, operation get and no session gives Error:[http:Grade.get] followed by a
        // space and the message; only the INFO tag ends in its own space.
        return (prefix + ws.toString() + " " + message);
    }

    public void logInfo(String message)
    {
        logInfo(message, null);
    }

    public void logInfo(String message, Throwable error)
    {
        Log log = getLogger();
        if(log == null) {
            return;
        }
        message = constructMessage(INFO, message);
        if(error == null) {
            log.logInfo(message);
        } else {
            log.logInfo(message, error);
        }
    }

    public void logError(String message)
    {
        logError(message, null);
    }

    public void logError(String message, Throwable error)
    {
        Log log = getLogger();
        if(log == null) {
            return;
        }
        message = constructMessage(ERROR, message);
        if(error == null) {
            log.logError(message);
        } else {
            log.logError(message, error);
        }

    }

    public void logDebug(String message)
    {
        logDebug(message, null);
    }

    public void logDebug(String message, Throwable error)
    {
        Log log = getLogger();
        if(log == null) {
            return;
        }
        message = constructMessage(DEBUG, message);
        if(error == null) {
            log.logDebug(message);
        } else {
            log.logDebug(message, error);
        }

    }
}
