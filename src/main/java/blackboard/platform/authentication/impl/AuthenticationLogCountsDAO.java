package blackboard.platform.authentication.impl;

import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.AuthenticationProviderLogCounts;
import blackboard.platform.log.LogServiceFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

public class AuthenticationLogCountsDAO extends SimpleDAO<AuthenticationProviderLogCounts> {

    public AuthenticationLogCountsDAO() {
        super( AuthenticationProviderLogCounts.class );
    }

    /**
     * Updates the log counts table based on the event and the auth provider id.
     *
     * @param log
     */
    public void updateLogCount( AuthenticationLogEntry log ) {
        ExternalQueryFactory eqFact = ExternalQueryFactory.getInstance();
        ExternalModificationQuery updateCount = null;

        // Event types with no case here leave updateCount null, and setVariable below then throws
        // a NullPointerException.
        switch ( log.getEventType() ) {
            case Login:
            case LegacyLogin:
                updateCount = eqFact.loadModify( "auth_provider/update_log_counts/update_login_count" );
                break;

            case FailedLogin_Username:
                updateCount = eqFact
                        .loadModify( "auth_provider/update_log_counts/update_failed_login_username_count" );
                break;

            case FailedLogin_Password:
                updateCount = eqFact
                        .loadModify( "auth_provider/update_log_counts/update_failed_login_password_count" );
                break;

            case Logout:
            case LegacyLogout:
                updateCount = eqFact.loadModify( "auth_provider/update_log_counts/update_logout_count" );
                break;

            case LegacySessionExpire:
            case SessionExpire:
                updateCount = eqFact.loadModify( "auth_provider/update_log_counts/update_expire_count" );
                break;

            case Error:
                updateCount = eqFact.loadModify( "auth_provider/update_log_counts/update_error_count" );
                break;

            case Info:
                updateCount = eqFact.loadModify( "auth_provider/update_log_counts/update_info_count" );
                break;

            case LoginCreated:
                updateCount = eqFact.loadModify( "auth_provider/update_log_counts/update_login_created_count" );
                break;
        }

        Id authProviderId = log.getAuthProviderId();
        // UNSET_ID is compared by reference here, whereas the other methods use equals(); either
        // way, hasProvider false routes the update to the orphaned row.
        if ( authProviderId != null && authProviderId != Id.UNSET_ID ) {
            updateCount.setVariable( "hasProvider", true );
            updateCount.setValue( "id", authProviderId );
        }
        else {
            updateCount.setVariable( "hasProvider", false );
        }
        updateCount.setValue( "lastEntry", Calendar.getInstance() );

        getDAOSupport().execute( updateCount );
    }

    /**
     * Retrieves the log counts table with the given auth provider id.  If the auth provider id is null the counts
     * summed over all providers are returned.
     *
     * @param authProviderId
     * @return
     */
    public AuthenticationProviderLogCounts getCountsByAuthProviderId( Id authProviderId ) {
        // null means the totals over all providers, whereas UNSET_ID selects only the orphaned
        // row, which has a null provider id.
        if ( authProviderId == null ) {
            return getSummedCounts();
        }

        try {
            SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap(), "alc" );

            if ( authProviderId.equals( Id.UNSET_ID ) ) {
                query.addNullWhere( "authProviderId" );
            }
            else {
                query.addWhere( "authProviderId", authProviderId );
            }

            return getDAOSupport().load( query );
        }
        catch ( Exception e ) {
            // A failed load is logged and null is returned, so callers must handle null here,
            // unlike in getSummedCounts.
            LogServiceFactory.getInstance().logError(
                    "Could not find count table for auth provider - " + authProviderId.getExternalString(), e );
        }
        return null;
    }

    private AuthenticationProviderLogCounts getSummedCounts() {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "auth_provider/sumAuthLogCounts/sumAuthLogCounts.allProviders" );
        query.setRowHandler( new RowHandler() {
            @Override
            public Object processRow( SelectQuery selectQuery, ResultSet rst ) throws SQLException,
                    PersistenceException {
                AuthenticationProviderLogCounts counts = new AuthenticationProviderLogCounts();
                // Missing sums default to 0 and missing dates to null, so an empty table still
                // yields a zeroed counts object.
                counts.setLoginCount( DbUtil.getInteger( rst, "LoginCount", 0 ) );
                counts.setFailedLoginCountPassword( DbUtil.getInteger( rst, "FailedPasswordCount", 0 ) );
                counts.setFailedLoginCountUsername( DbUtil.getInteger( rst, "FailedUsernameCount", 0 ) );
                counts.setLogoutCount( DbUtil.getInteger( rst, "LogoutCount", 0 ) );
                counts.setExpireCount( DbUtil.getInteger( rst, "ExpireCount", 0 ) );
                counts.setErrorCount( DbUtil.getInteger( rst, "ErrorCount", 0 ) );
                counts.setInfoCount( DbUtil.getInteger( rst, "InfoCount", 0 ) );
                counts.setLoginCreatedCount( DbUtil.getInteger( rst, "LoginCreatedCount", 0 ) );
                counts.setLastEntry( DbUtil.getCalendar( rst, "LastEntry", null ) );
                counts.setLastClear( DbUtil.getCalendar( rst, "LastClear", null ) );
                return counts;
            }
        } );

        try {
            AuthenticationProviderLogCounts counts = getDAOSupport().load( query );
            return counts;
        }
        catch ( Exception e ) {
            LogServiceFactory.getInstance().logError( "Unexpected failure", e );
        }
        // On failure this returns an all-zero object rather than null.
        return new AuthenticationProviderLogCounts();
    }

    /**
     * Clears log counts based on the auth provider id.  If the auth provider id is null then all log counts are
     * cleared regardless of auth provider id.  If the auth provider id is UNSET_ID then just the log counts of
     * orphaned logs are cleared.  If the auth provider id is a legitimate auth provider id then only the log counts
     * for that auth provider are cleared.
     *
     * @param authProviderId
     */
    public void clearLogCounts( Id authProviderId ) {
        ExternalModificationQuery clearCounts = ExternalQueryFactory.getInstance().loadModify(
                "auth_provider/update_log_counts/clear_all" );

        // The two variables choose among three scopes: every row (null), only the orphaned row
        // (UNSET_ID), or one provider's row.
        if ( authProviderId != null ) {
            clearCounts.setVariable( "hasProvider", true );

            if ( authProviderId.equals( Id.UNSET_ID ) ) {
                clearCounts.setVariable( "hasSetProvider", false );
            }
            else {
                clearCounts.setVariable( "hasSetProvider", true );
                clearCounts.setValue( "id", authProviderId );
            }
        }
        else {
            clearCounts.setVariable( "hasProvider", false );
        }

        // The clear time is recorded along with the reset, so later sums report it as LastClear.
        clearCounts.setValue( "lastClear", Calendar.getInstance() );

        getDAOSupport().execute( clearCounts );
    }

    /**
     * Simply subtracts the input counts from the counts currently in the database.  If you wanted
     * to remove everything older than a certain date, first retrieve all counts and mark the total
     * counts.  Delete everything older than the date, then retrieve counts again and subtract the results from the
     * original counts.
     *
     * @param authProviderId
     *          ID of the auth provider
     * @param login
     *          number of logins
     * @param failedUsername
     *          number of failed_username events
     * @param failedPassword
     *          number of failed_password events
     * @param logout
     *          number of manual logout events
     * @param expired
     *          number of expired session events
     * @param error
     *          number of error events
     * @param info
     *          number of info events
     * @param loginCreated
     *          number of login_created events
     */
    public void subtractCounts( Id authProviderId, int login, int failedUsername, int failedPassword, int logout,
            int expired, int error, int info, int loginCreated ) {
        ExternalModificationQuery updateCounts = ExternalQueryFactory.getInstance().loadModify(
                "auth_provider/update_log_counts/update_counts" );

        // Here null and UNSET_ID are treated the same way, both targeting the orphaned row, unlike
        // clearLogCounts, where null means every row.
        if ( authProviderId != null && !authProviderId.equals( Id.UNSET_ID ) ) {
            updateCounts.setVariable( "hasProvider", true );
            updateCounts.setValue( "id", authProviderId );
        }
        else {
            updateCounts.setVariable( "hasProvider", false );
        }

        // These amounts are subtracted from the stored counts, so passing the number of deleted
        // entries keeps the counts in line with the log.
        updateCounts.setValue( "login", login );
        updateCounts.setValue( "failed_login_username", failedUsername );
        updateCounts.setValue( "failed_login_password", failedPassword );
        updateCounts.setValue( "logout", logout );
        updateCounts.setValue( "expire", expired );
        updateCounts.setValue( "error", error );
        updateCounts.setValue( "info", info );
        updateCounts.setValue( "login_created", loginCreated );

        getDAOSupport().execute( updateCounts );
    }

}
