/*
 * Stores, loads and removes name/value pairs for a session through the SessionKey mapping, shared
 * as one instance via Factory. Values over 2000 characters go to the long column and the rest to
 * the short column. On the way in an empty short value is replaced by a marker, and on the way out
 * the marker is turned back into "", so an empty string round-trips as "". Removal goes through
 * the session_inds_rm stored procedure rather than a mapped delete.
 */
package blackboard.platform.session.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.session.BbSession;

import com.google.common.base.Preconditions;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionKeyDAO extends SimpleDAO<SessionKey>
{
  public static final IFactory<SessionKeyDAO> Factory = SingletonFactory.getFactory(new SessionKeyDAO());
  /**
   * Marker written in place of an empty short value; unmarshallSessionValue maps only an exact
   * match back to "".
   */
  private static final String EMPTY_STRING = "__EMPTY_STRING__";
  private static final int MAX_SHORT_VALUE_LENGTH = 2000;

  /**
   * Restricts loads to the name, both value columns and the session reference.
   */
  private final DbObjectMap _loaderMap = new FilteredDbObjectMap(
          getDAOSupport().getMap(), false, new String[]
  {
    "SessionInd",
    "SessionVal",
    "SessionLongVal",
    "SessionRef"
  });

  private SessionKeyDAO()
  {
    super(SessionKey.class);
  }

  public SessionKey storeKey(String name, String value, BbSessionImpl session)
  {
    SessionKey key;

    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(session);

    // A 2000-character value stays in the short column; a 2001-character value goes to the long
    // column with the short one null. Null values take the short path and stay null.
    if ((null != value) && (value.length() > MAX_SHORT_VALUE_LENGTH))
    {
      key = new SessionKey(name, null, value, session);
    }
    else
    {
      key = new SessionKey(name, marshallSessionValue(value), null, session);
    }

    // store it
    InsertProcedureQuery query = new InsertProcedureQuery(getDAOSupport().getMap(), key);
    getDAOSupport().insert(key, query);

    return key;
  }

  public void removeKey(BbSession session, String name)
  {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(session);

    // removeAllKeys builds the same procedure call with a null name.
    RemoveSessionKeysQuery query = new RemoveSessionKeysQuery(session, name);
    getDAOSupport().delete(query);
  }

  public void removeAllKeys(BbSession session)
  {
    Preconditions.checkNotNull(session);

    RemoveSessionKeysQuery query = new RemoveSessionKeysQuery(session);
    getDAOSupport().delete(query);
  }

  public Map<String, String> loadKeys(BbSessionImpl session)
  {
    Preconditions.checkNotNull(session);

    Map<String, String> map = new HashMap<String, String>();

    SimpleSelectQuery query = new SimpleSelectQuery(_loaderMap);
    query.addWhere("SessionRef", session.getId());

    List<SessionKey> keys = getDAOSupport().loadList(query);

    for (SessionKey element : keys)
    {
      // The marker is undone here too. If two rows share a name, the one loaded later overwrites
      // the earlier one in the map.
      String value = unmarshallSessionValue(element.getValue());

      map.put(element.getName(), value);
    }

    return map;
  }

  public String loadKey(BbSessionImpl session, String name)
  {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(session);

    SimpleSelectQuery query = new SimpleSelectQuery(_loaderMap);
    query.addWhere("SessionRef", session.getId());
    query.addWhere("SessionInd", name);

    try
    {
      // A missing row throws KeyNotFoundException and falls through to null, so a missing key and
      // a stored null value both return null.
      SessionKey result = getDAOSupport().load(query);

      return unmarshallSessionValue(result.getValue());
    }
    catch (KeyNotFoundException e)
    {
      // no key stored under this name
    }
    return null;
  }

  private String marshallSessionValue(String value)
  {
    if ((null != value) && value.isEmpty())
    {
      return EMPTY_STRING;
    }

    return value;
  }

  private String unmarshallSessionValue(String value)
  {
    if (value != null && EMPTY_STRING.equals(value))
    {
      return "";
    }

    return value;
  }

  /**
   * Retrieves a list of sessionIds (as IDs) that have a key of <code>name</code> and
   * a value of <code>shortValue</code>
   *
   * @param name Name to search for. This cannot be NULL.
   * @param shortValue Value to search for. <i>Must</i> be less than 2000 characters.
   * @return List of Ids that satisfy the query. This list may be empty.
   */
  public List<Id> loadSessionIdsByNameAndShortValue(String name, String shortValue)
  {
    Preconditions.checkNotNull(name);

    DbObjectMap sessionIdMap = new FilteredDbObjectMap(_loaderMap, false, new String[] { "SessionRef" });
    SimpleSelectQuery query = new SimpleSelectQuery(sessionIdMap);
    query.addWhere("SessionInd", name);
    // Only the short column is compared, after the same marking, so searching for "" matches rows
    // holding the marker, and values stored in the long column never match.
    query.addWhere("SessionVal", marshallSessionValue(shortValue));

    List<SessionKey> keys = getDAOSupport().loadList(query);

    List<Id> sessionIds = new ArrayList<Id>();

    for(SessionKey key : keys)
    {
      sessionIds.add(key.getSessionId());
    }

    return sessionIds;
  }

  private static class RemoveSessionKeysQuery extends StoredProcedureQuery
  {
    private static final String[] PARAM_LIST =
    {
      "ind_name",
      "sesn_session_id"
    };

    private final BbSession _session;
    private final String _name;

    public RemoveSessionKeysQuery(BbSession session)
    {
      this(session, null);
    }

    public RemoveSessionKeysQuery(BbSession session, String name)
    {
      super("session_inds_rm", PARAM_LIST);
      _session = session;
      _name = name;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Positions 1 and 2 follow PARAM_LIST order; the name is null when called from
      // removeAllKeys.
      DbUtil.setString(stmt, 1, _name);
      DbUtil.setLong(stmt, 2, _session.getBbSessionKey());
    }
  }
}
