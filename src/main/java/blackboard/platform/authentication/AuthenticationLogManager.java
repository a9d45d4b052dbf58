package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.platform.authentication.impl.AuthenticationLogManagerImpl;

import java.util.Calendar;
import java.util.List;

/**
 * The AuthenticationLogManager is used to manage the logging of authentication 
 * log entries.
 *
 */
public interface AuthenticationLogManager 
{
  /**
   * Shared single instance backed by AuthenticationLogManagerImpl.
   */
  public static final IFactory<? extends AuthenticationLogManager> Factory = 
    SingletonFactory.getFactory(AuthenticationLogManagerImpl.class);

  /**
   * No validation or checks are performed before saving.  It is up to the
   * client to determine if the authentication log entry should be saved and to 
   * provide the correct data.
   * 
   * @param authEntry
   */
  void save(AuthenticationLogEntry authEntry);

  /**
   * Load the log entries that are associated with the specified auth provider id.
   * 
   * @param apId The auth provider id to load the log entries for.
   * 
   * @return A list of log entries
   */
  List<AuthenticationLogEntry> loadByAuthenticationProviderId(Id apId);
  
  /**
   * Gets the count of log entries per EventType for the specified auth provider
   * id.
   * 
   * @param apId
   * @throws Exception
   */
  AuthenticationProviderLogCounts getLogCountsByAuthProviderId(Id apId) throws Exception;

  /**
   * Clear out the log counts for this auth provider.
   * 
   * @param apId
   */
  void clearAuthenticationProviderLogCounts(Id apId);
  
  /**
   * Perform a log search for the specified search criteria.  Params may be
   * null if not used.
   * 
   * @param authEntryId
   * @param operator
   * @param logMessage
   * @param ipAddress
   * @param eventType
   * @param startDate
   * @param endDate
   * @param userId
   * @return A list of auth log entries
   */
  List<AuthenticationLogEntry> search(Id authEntryId, 
                                      SearchOperator operator, 
                                      String logMessage,
                                      String ipAddress, 
                                      EventType eventType, 
                                      Calendar startDate, 
                                      Calendar endDate,
                                      Id userId);
  
  /**
   * Perform a log search for the specified search criteria.  Params may be
   * null if not used.  Also searches for any subtypes of the event type
   * specified.
   * 
   * @param authProviderId
   * @param operator
   * @param logMessage
   * @param ipAddress
   * @param eventType
   * @param startDate
   * @param endDate
   * @param userId
   * @return A list of auth log entries
   */
  List<AuthenticationLogEntry> searchWithSubTypes(Id authProviderId, 
                                          SearchOperator operator, 
                                          String logMessage,
                                          String ipAddress, 
                                          EventType eventType, 
                                          Calendar startDate, 
                                          Calendar endDate,
                                          Id userId);
  
  
  /**
   * Perform a log search count for the specified search criteria.  Params may be
   * null if not used.
   * 
   * @param authProviderId
   * @param operator
   * @param logMessage
   * @param ipAddress
   * @param eventType
   * @param startDate
   * @param endDate
   * @return A count of the auth log entries
   */
  int searchCount(Id authProviderId, 
                  SearchOperator operator, 
                  String logMessage,
                  String ipAddress, 
                  EventType eventType, 
                  Calendar startDate, 
                  Calendar endDate);
  
  /**
   * Perform a log search count for the specified search criteria.  Params may be
   * null if not used.  Also counts any subtypes of the event type
   * specified.
   * 
   * @param authProviderId
   * @param operator
   * @param logMessage
   * @param ipAddress
   * @param eventType
   * @param startDate
   * @param endDate
   * @return A count of the auth log entries
   */
  int searchCountWithSubTypes(Id authProviderId, 
                  SearchOperator operator, 
                  String logMessage,
                  String ipAddress, 
                  EventType eventType, 
                  Calendar startDate, 
                  Calendar endDate);
  
  /**
   * Logs the fact that the log was cleared at some point and removes all the 
   * log entries for the specified auth provider.
   * 
   * @param authProviderId
   */
  void clearAndPurge(Id authProviderId);
  
  /**
   * Deletes all log entries (without logging a log-cleared entry) for the specified
   * authentication provider. 
   * 
   * @param authProviderId
   */
  void deleteByAuthProvider(Id authProviderId);

  /**
   * Deletes the authentication log entries that have a log date older than
   * the specified number of days. 
   *
   * @param daysBack Cutoff for the log entries to purge.
   */
  @Transaction
  void cleanLogEntries(int daysBack);
}
