package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.EventType;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.List;

/**
 * Implements all of the database calls needed by the framework surrounding log entries.
 *
 */
public class AuthenticationLogEntryDAO extends SimpleDAO<AuthenticationLogEntry>
{
  public AuthenticationLogEntryDAO()
  {
    super( AuthenticationLogEntry.class );
  }

  /**
   * Retrieves the authentication log entries associated with the given auth provider id.  If the auth provider id
   * is null then only orphaned log entries are returned.  Otherwise only the log entries for that auth provider
   * are returned.
   *
   * @param authProviderId
   * @return
   */
  public List<AuthenticationLogEntry> loadByAuthenticationProvider( Id authProviderId )
  {

    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap(), "ale" );

    Criteria c = query.getCriteria();

    // Here null means orphaned entries, unlike search and the delete methods, where UNSET_ID marks
    // orphans and null means no filter.
    if ( authProviderId == null )
    {
      c.add( c.isNull( "authProviderId" ) );
    }
    else
    {
      c.add( c.equal( "authProviderId", authProviderId ) );
    }

    return getDAOSupport().loadList( query );
  }

  /**
   * Searches the log based on a variety of criteria and returns the result.
   *
   * @param authProviderId
   *          The provider ID to search for, if null search returns all entries.
   * @param operator
   *          The operator to use to match the username or ipAddress.  If these are not sent then
   *          operator is ignored.
   * @param username
   *          The username to search for, if null then username is ignored.
   * @param ipAddress
   *          The IP address to search for, if null then IP address is ignored.
   * @param eventType
   *          The event type to search for, if null then eventType is ignored.
   * @param from
   *          The start date to search for, if null then from is ignored.
   * @param to
   *          The end date to search for, if null then to is ignored.
   * @param lastPk
   *          To support paging, the last id on the previous page.
   * @param combineSubTypes
   *          If true them treat related event types as one event type such as include failed login for both
   *          failed username and failed password types and both session expire and logout events.  If false then
   *          just match the event type.
   * @return
   */
  public List<AuthenticationLogEntry> search( Id authProviderId, SearchOperator operator, String username,
      String ipAddress, EventType eventType, Calendar from, Calendar to, Id lastPk, boolean combineSubTypes )
  {

    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap(), "ale" );
    Criteria criteria = query.getCriteria();

    assembleSearchCriteria( authProviderId, operator, username, ipAddress, eventType, from, to, query.getCriteria(),
        combineSubTypes );

    // Keyset paging: ids are sorted in descending order, and each page starts below the smallest
    // id on the previous page.
    if ( lastPk != null )
    {
      criteria.add( criteria.lessThan( "id", lastPk ) );
    }

    query.addOrderBy( "id", false );
    // The page size is read on every call, so a changed config value applies to the next search.
    query.setMaxRows( AuthenticationConfigProperties.getPageSize() );
    return getDAOSupport().loadList( query );
  }

  /**
   * This method counts only search results that match the input criteria.  No limits of the number of results are
   * applied.
   * @param authProviderId
   * @param operator
   * @param username
   * @param ipAddress
   * @param eventType
   * @param from
   * @param to
   * @param combineSubTypes
   * @return The total number of search results.
   */
  public int searchCount( Id authProviderId, SearchOperator operator, String username, String ipAddress,
      EventType eventType, Calendar from, Calendar to, boolean combineSubTypes )
  {

    int total = 0;

    SimpleCountQuery query = null;

    // When matching usernames by prefix, count on the username column.
    if ( operator == SearchOperator.StartsWith && StringUtil.notEmpty( username ) )
    {
      query = new SimpleCountQuery( getDAOSupport().getMap(), "ale", "ale.username" );
    }
    else
    {
      query = new SimpleCountQuery( getDAOSupport().getMap(), "ale" );
    }

    assembleSearchCriteria( authProviderId, operator, username, ipAddress, eventType, from, to, query.getCriteria(),
        combineSubTypes );

    getDAOSupport().execute( query );
    // Unboxing throws NullPointerException if the query produced no result.
    total = (Integer) query.getResult();

    return total;
  }

  /**
   * Assembles the search criteria so that it can be applied to both the count and the search methods which
   * return results.
   *
   * @param authProviderId
   *          The provider ID to search for, if null search returns all entries.
   * @param operator
   *          The operator to use to match the username or ipAddress.  If these are not sent then
   *          operator is ignored.
   * @param username
   *          The username to search for, if null then username is ignored.
   * @param ipAddress
   *          The IP address to search for, if null then IP address is ignored.
   * @param eventType
   *          The event type to search for, if null then eventType is ignored.
   * @param from
   *          The start date to search for, if null then from is ignored.
   * @param to
   *          The end date to search for, if null then to is ignored.
   * @param combineSubTypes
   *          If true them treat related event types as one event type such as include failed login for both
   *          failed username and failed password types and both session expire and logout events.  If false then
   *          just match the event type.
   */
  private void assembleSearchCriteria( Id authProviderId, SearchOperator operator, String username, String ipAddress,
      EventType eventType, Calendar from, Calendar to, Criteria criteria, boolean combineSubTypes )
  {
    if ( authProviderId != null )
    {
      if ( authProviderId.equals( Id.UNSET_ID ) )
      {
        criteria.add( criteria.isNull( "authProviderId" ) );
      }
      else
      {
        criteria.add( criteria.equal( "authProviderId", authProviderId ) );
      }
    }

    // The single operator applies to both username and ipAddress, and any operator other than
    // Equals or StartsWith adds no filter for them.
    if ( StringUtil.notEmpty( username ) )
    {
      if ( operator == SearchOperator.Equals )
      {
        // Usernames are lowercased before matching, which assumes they are stored in lowercase. IP
        // addresses are matched as given.
        criteria.add( criteria.equal( "username", username.toLowerCase() ) );
      }
      else if ( operator == SearchOperator.StartsWith )
      {
        criteria.add( criteria.like( "username", operator.formatValue( username.toLowerCase() ), false ) );
      }
    }

    if ( StringUtil.notEmpty( ipAddress ) )
    {
      if ( operator == SearchOperator.Equals )
      {
        criteria.add( criteria.equal( "ipAddress", ipAddress ) );
      }
      else if ( operator == SearchOperator.StartsWith )
      {
        criteria.add( criteria.like( "ipAddress", operator.formatValue( ipAddress ), false ) );
      }
    }

    if ( eventType != null )
    {
      // The combined types cover only current types; legacy variants such as LegacyLogout are
      // never included.
      if ( combineSubTypes )
      {
        if ( eventType == EventType.FailedLogin_Password || eventType == EventType.FailedLogin_Username )
        {
          Criterion c1 = criteria.equal( "eventType", EventType.FailedLogin_Password );
          Criterion c2 = criteria.equal( "eventType", EventType.FailedLogin_Username );

          criteria.add( criteria.or( c1, c2 ) );
        }
        else if ( eventType == EventType.SessionExpire || eventType == EventType.Logout )
        {
          Criterion c1 = criteria.equal( "eventType", EventType.SessionExpire );
          Criterion c2 = criteria.equal( "eventType", EventType.Logout );

          criteria.add( criteria.or( c1, c2 ) );
        }
        else
        {
          criteria.add( criteria.equal( "eventType", eventType ) );
        }
      }
      else
      {
        criteria.add( criteria.equal( "eventType", eventType ) );
      }
    }

    if ( from != null )
    {
      // Both bounds are inclusive.
      criteria.add( criteria.greaterThanEqual( "logDate", from ) );
    }

    if ( to != null )
    {
      criteria.add( criteria.lessThanEqual( "logDate", to ) );
    }

  }

  /**
   * Deletes any log entries with the authentication provider id.  If the authentication provider
   * id is null then all log entries are deleted. If the authentication provider id is UNSET_ID then only orphaned log
   * entries are deleted.
   */
  public void deleteByAuthProviderId( Id authProviderId )
  {
    DeleteQuery query = new DeleteQuery( getDAOSupport().getMap() );

    // authProviderId is null then delete every log entry
    if ( authProviderId != null )
    {
      Criteria c = query.getCriteria();

      if ( authProviderId.equals( Id.UNSET_ID ) )
      {
        c.add( c.isNull( "authProviderId" ) );
      }
      else
      {
        c.add( c.equal( "authProviderId", authProviderId ) );
      }
    }

    getDAOSupport().delete( query );
  }

  /**
   * This method is for deleting auth log entries.  eventType is required and is not nullable.  authProviderId is
   * nullable.  If authProviderId is null then only orphaned log entries are removed; otherwise only the log entries
   * for that provider are removed.  If you want to remove log entries older than 60 days for some provider X then
   * set authProviderId to that provider's id and set the purgeLength variable to 60, or whatever you want the
   * purge length to be.
   *
   * @param purgeLength
   *          The number of days of entries to keep; older entries are deleted.
   * @param authProviderId
   *          either specify just one authProviderId such as one returned from AuthenticationProvider.getId(), or null
   *          to delete orphaned rows.
   * @param eventType
   *          The type of entry to clean such as Login or Logout.
   * @return The number of rows that were deleted.
   */
  public int cleanEntries( int purgeLength, Id authProviderId, EventType eventType )
  {
    DeleteQuery query = new DeleteQuery( getDAOSupport().getMap() );
    Criteria c = query.getCriteria();

    // A null eventType is passed straight into equal(); its behavior depends on Criteria.
    c.add( c.equal( "eventType", eventType ) );

    // Orphans are selected by null here, not by UNSET_ID as in deleteByAuthProviderId.
    if ( authProviderId == null )
    {
      c.add( c.isNull( "authProviderId" ) );
    }
    else
    {
      c.add( c.equal( "authProviderId", authProviderId ) );
    }

    Calendar now = Calendar.getInstance();
    // Cutoff is now minus purgeLength days, keeping the time of day; e.g. a purgeLength of 10 run
    // at noon on the 20th deletes entries before noon on the 10th.
    now.add( Calendar.DATE, ( purgeLength * -1 ) );
    c.add( c.lessThan( "logDate", now ) );

    getDAOSupport().delete( query );

    // The number of rows actually deleted, which callers can feed into subtractCounts.
    return query.getRowsModified();
  }

}
