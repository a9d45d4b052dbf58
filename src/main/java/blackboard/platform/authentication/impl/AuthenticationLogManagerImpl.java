/*
 * Stores authentication log entries and keeps per-provider event counts alongside them, using two
 * DAOs created in the constructor and shared by every call. Saving an entry persists it and then
 * updates its count; the search and count methods pass the DAO a final flag, false for the plain
 * variants and true for the WithSubTypes ones. Auto-purge walks every provider and then the
 * entries with no provider. For each event type it first counts the rows that fall between the
 * last clear date and the purge date, then deletes that type's old rows, and finally subtracts the
 * gathered totals from the stored counts.
 */
package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.AuthenticationLogManager;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderLogCounts;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;
import java.util.List;

/**
 * Authentication log manager implmentation
 *
 *
 */
public class AuthenticationLogManagerImpl implements AuthenticationLogManager
{
  /**
   * Construct an AuthenticationLogManagerImpl.
   *
   */
  public AuthenticationLogManagerImpl()
  {
    // These two DAOs are the only state of the manager; no other code here reassigns them.
    _logDAO = new AuthenticationLogEntryDAO();
    _countsDAO = new AuthenticationLogCountsDAO();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AuthenticationLogEntry> loadByAuthenticationProviderId(Id authProviderId)
  {
    return _logDAO.loadByAuthenticationProvider(authProviderId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void save(AuthenticationLogEntry entry)
  {
    // The entry is written before its count is updated, so if persist throws, the count is not
    // touched.
    _logDAO.persist(entry);

    _countsDAO.updateLogCount(entry);
  }

  @Override
  public AuthenticationProviderLogCounts getLogCountsByAuthProviderId(Id authProviderId) throws Exception
  {
    return _countsDAO.getCountsByAuthProviderId(authProviderId);
  }

  @Override
  public void clearAuthenticationProviderLogCounts(Id authProviderId)
  {
    _countsDAO.clearLogCounts(authProviderId);
  }

  @Override
  public List<AuthenticationLogEntry> search(Id authProviderId, SearchOperator operator, String username,
                                             String ipAddress, EventType eventType, Calendar from, Calendar to, Id lastPk)
  {
    // Differs from searchWithSubTypes only in the final flag passed to the DAO, false here and
    // true there.
    return _logDAO.search(authProviderId, operator, username, ipAddress, eventType, from, to, lastPk, false);
  }

  @Override
  public List<AuthenticationLogEntry> searchWithSubTypes(Id authProviderId, SearchOperator operator, String username,
                                                         String ipAddress, EventType eventType, Calendar from, Calendar to, Id lastPk)
  {
    return _logDAO.search(authProviderId, operator, username, ipAddress, eventType, from, to, lastPk, true);
  }

  @Override
  public int searchCount(Id authProviderId, SearchOperator operator, String username, String ipAddress, EventType eventType,
                         Calendar from, Calendar to)
  {
    // Same filters as search but without lastPk, returning only the number of matches.
    return _logDAO.searchCount(authProviderId, operator, username, ipAddress, eventType, from, to, false);
  }

  @Override
  public int searchCountWithSubTypes(Id authProviderId, SearchOperator operator, String username, String ipAddress, EventType eventType,
                                     Calendar from, Calendar to)
  {
    return _logDAO.searchCount(authProviderId, operator, username, ipAddress, eventType, from, to, true);
  }

  @Override
  public void clearAndPurge(Id authProviderId)
  {
    // Counts are cleared before the rows are deleted, so both the totals and the entries for this
    // provider are removed.
    _countsDAO.clearLogCounts(authProviderId);
    _logDAO.deleteByAuthProviderId(authProviderId);
  }

  @Override
  public void deleteByAuthProvider(Id authProviderId)
  {
    // Removes the provider's entries only; unlike clearAndPurge, the stored counts are left as
    // they are.
    _logDAO.deleteByAuthProviderId(authProviderId);
  }

  @Override
  public void cleanLogEntries(int purgeLength)
  {
    try
    {
      List<AuthenticationProvider> providers = AuthenticationProviderManagerEx.Factory.getInstance()
          .loadAllAuthenticationProviders();
      // The cutoff is today minus purgeLength days, e.g. purgeLength 30 gives a purgeDate 30 days
      // before now; it bounds the counting window, while the deletes get purgeLength itself.
      Calendar purgeDate = Calendar.getInstance();
      purgeDate.add(Calendar.DATE, (purgeLength * -1));

      for (AuthenticationProvider provider : providers)
      {
        // Providers are handled one at a time, each counting and deleting only its own entries.
        cleanEntries(provider.getId(), purgeLength, purgeDate);
      }

      //Also clean log entries not tied to an authentication provider
      cleanEntries(null, purgeLength, purgeDate);
    }
    catch (Exception ex)
    {
      // Any exception, from the provider load or from one provider's cleaning, ends the whole run,
      // so the remaining providers and the no-provider pass wait for the next call.
      LogServiceFactory.getInstance().logError("An error occurred while auto-purging the authentication logs.", ex);
    }
  }

  private void cleanEntries(Id providerId, int purgeLength, Calendar purgeDate) throws Exception
  {
    // The deletes take null for entries with no provider, but the counts and the counting take
    // UNSET_ID for them (null there means all providers).
    Id countId = providerId == null ? Id.UNSET_ID : providerId;
    AuthenticationProviderLogCounts counts = getLogCountsByAuthProviderId(countId);
    // With no stored counts row for this provider, nothing is counted or deleted for it.
    if (counts == null)
    {
      return;
    }

    //Count the entries being purged per event type so the stored counts can be reduced accordingly
    Calendar lastClearDt = counts.getLastClear();
    // Each count is taken before its delete, because afterwards the purged rows can no longer be
    // counted.
    // Legacy entries are counted with their current type, as updateLogCount adds them to its count.
    int loginCount = _logDAO.searchCount(countId, SearchOperator.Equals, null, null, EventType.Login, lastClearDt, purgeDate, false)
        + _logDAO.searchCount(countId, SearchOperator.Equals, null, null, EventType.LegacyLogin, lastClearDt, purgeDate, false);
    // Legacy and current logins are deleted only after their combined count was taken above.
    _logDAO.cleanEntries(purgeLength, providerId, EventType.LegacyLogin);
    _logDAO.cleanEntries(purgeLength, providerId, EventType.Login);

    // Same pattern for each remaining type: count within lastClearDt..purgeDate, then delete that
    // type's old rows.
    int failedLoginUsernameCount = _logDAO.searchCount(countId, SearchOperator.Equals, null, null, EventType.FailedLogin_Username, lastClearDt, purgeDate, false);
    _logDAO.cleanEntries(purgeLength, providerId, EventType.FailedLogin_Username);

    int failedLoginPasswordCount = _logDAO.searchCount(countId, SearchOperator.Equals, null, null, EventType.FailedLogin_Password, lastClearDt, purgeDate, false);
    _logDAO.cleanEntries(purgeLength, providerId, EventType.FailedLogin_Password);

    int logoutCount = _logDAO.searchCount(countId, SearchOperator.Equals, null, null, EventType.Logout, lastClearDt, purgeDate, false)
        + _logDAO.searchCount(countId, SearchOperator.Equals, null, null, EventType.LegacyLogout, lastClearDt, purgeDate, false);
    // Logout and LegacyLogout share one total, as do the session-expire pair below.
    _logDAO.cleanEntries(purgeLength, providerId, EventType.Logout);
    _logDAO.cleanEntries(purgeLength, providerId, EventType.LegacyLogout);

    int expireCount = _logDAO.searchCount(countId, SearchOperator.Equals, null, null, EventType.SessionExpire, lastClearDt, purgeDate, false)
        + _logDAO.searchCount(countId, SearchOperator.Equals, null, null, EventType.LegacySessionExpire, lastClearDt, purgeDate, false);
    _logDAO.cleanEntries(purgeLength, providerId, EventType.SessionExpire);
    _logDAO.cleanEntries(purgeLength, providerId, EventType.LegacySessionExpire);

    int infoCount = _logDAO.searchCount(countId, SearchOperator.Equals, null, null, EventType.Info, lastClearDt, purgeDate, false);
    _logDAO.cleanEntries(purgeLength, providerId, EventType.Info);

    int errorCount = _logDAO.searchCount(countId, SearchOperator.Equals, null, null, EventType.Error, lastClearDt, purgeDate, false);
    _logDAO.cleanEntries(purgeLength, providerId, EventType.Error);
    
    int loginCreatedCount = _logDAO.searchCount(countId, SearchOperator.Equals, null, null, EventType.LoginCreated, lastClearDt, purgeDate, false);
    _logDAO.cleanEntries(purgeLength, providerId, EventType.LoginCreated);

    // Totals go in the DAO's parameter order, where errorCount comes before infoCount even though
    // info was counted first.
    _countsDAO.subtractCounts(providerId, loginCount, failedLoginUsernameCount, failedLoginPasswordCount,
      logoutCount, expireCount, errorCount, infoCount, loginCreatedCount);
  }

  private AuthenticationLogEntryDAO _logDAO;
  private AuthenticationLogCountsDAO _countsDAO;
}
