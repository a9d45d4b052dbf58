package blackboard.platform.service;

import blackboard.base.InitializationException;
import blackboard.platform.LicenseUtil;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.BbSystemWrapper;

/**
 * Code to validate appserver and database are the same release level
 */
public class VersionValidator {
    /**
     * Static, so once any comparison finds a newer database, every instance reports it for the
     * rest of the JVM's life.
     */
    protected static boolean RUNNING_WITH_NEWER_DATABASE = false;

    // version read from the config file during the last comparison
    private Version _versionFromFile;

    /**
     * Indicates if the appserver is running with a newer release of the database.
     *
     * @return true if the database release is newer than the appserver release
     */
    public boolean isRunningWithNewerDatabase() {
        return RUNNING_WITH_NEWER_DATABASE;
    }

    public Version getVersionFromFile() {
        return _versionFromFile;
    }

    /**
     * Falls back to standard output when the log service cannot be obtained, for example because
     * it is not yet available during startup.
     */
    private void logMessage(String message, Exception exception, LogService.Verbosity verbosity) {
        LogService log = null;
        try {
            log = LogServiceFactory.getInstance();
        } catch (Exception e) {
            // nothing to do
        }

        if (null != log) {
            log.log(message, exception, verbosity);
        } else {
            BbSystemWrapper.println(message);
        }
    }

    /**
     * Validate the release level between the database and the appserver. If the database is newer, set
     * RUNNING_WITH_NEWER_DATABASE to true and continue.
     *
     * @throws InitializationException
     *             if the releases are incompatible
     */
    public void validateReleaseLevelCompatibility() throws InitializationException {
        String versionFromDb = "";
        ContextManager ctxMgr = null;
        final ServiceManager serviceMgr = ServiceManager.Factory.getInstance();
        try {
            // Without ContextManager the check is skipped entirely, and startup is not blocked.
            ctxMgr = (ContextManager) serviceMgr.lookupService(ContextManager.class);
        } catch (Exception e) {
            return;
        }
        try {
            final VirtualInstallationManager mgr = VirtualInstallationManagerFactory.getInstance();
            // Only the first virtual installation is used to read the build number; an empty list
            // throws, which is caught below, and the check is skipped.
            final VirtualInstallation vi = mgr.getAllVirtualInstallations().get(0);
            // LicenseUtil needs a context to read the version, so set one
            // just for the duration of the read
            if (null != ctxMgr) {
                ctxMgr.setContext(vi);
            }
            versionFromDb = LicenseUtil.getBuildNumber();
            if (null != ctxMgr) {
                // Not reached if getBuildNumber throws, so in that case the context set above is
                // left in place.
                ctxMgr.releaseContext();
            }
        } catch (Exception e) {
            // do not want to block start up
            logMessage("Release check failed to get release info from database", e, LogService.Verbosity.WARNING);
            return;
        }

        String versionFromFile = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.version.number");
        String debugMessage = "Version Info - Db version = " + versionFromDb + " - File Version = " + versionFromFile;
        logMessage(debugMessage, null, LogService.Verbosity.INFORMATION);
        actuallyDoVersionComparison(versionFromFile, versionFromDb);
    }

    /**
     * Compares the appserver version with the database version.
     *
     * @param versionFromFile
     *            the appserver version
     * @param versionFromDb
     *            the database version
     * @throws InitializationException
     *             if the versions are incompatible or cannot be parsed
     */
    protected void actuallyDoVersionComparison(String versionFromFile, String versionFromDb) throws InitializationException {
        try {
            _versionFromFile = new Version(versionFromFile);
            Version dbVer = new Version(versionFromDb);
            // A newer database only sets degraded mode, while an older database fails startup. For
            // example, file 9.1 with db 9.2 continues in degraded mode, but file 9.2 with db 9.1
            // throws.
            if (dbVer.greaterThan(_versionFromFile)) {
                // the database is newer than this appserver: continue in
                // degraded mode instead of failing
                String msg =
                        "********** Blackboard version mismatch - AppServer version = "
                                + versionFromFile
                                + " - Db version = "
                                + versionFromDb
                                + " ****  Continuing in degraded mode.  You should only see this if you are restarting an old appserver in the window after an upgrade but before the nodes have been started. If you are self-hosted, please make sure you stop this node and upgrade it ASAP.";
                logMessage(msg, null, LogService.Verbosity.ERROR);
                RUNNING_WITH_NEWER_DATABASE = true;
            } else if (!_versionFromFile.equals(dbVer)) {
                final String msg =
                        "Blackboard versions incompatible - AppServer version = " + _versionFromFile + " - Db version = " + dbVer;
                throw new InitializationException(msg);
            }
        } catch (final VersionException ve) {
            // Version strings that cannot be parsed, including an empty or missing value, fail
            // initialization.
            throw new InitializationException(ve);
        }
    }
}
