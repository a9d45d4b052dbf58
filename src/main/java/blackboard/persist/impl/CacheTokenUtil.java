package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CacheTokenUtil
{
  public static LoadSignalTimesQuery runSignalTimesQuery() throws PersistenceException
  {
    // Load the times.
    LoadSignalTimesQuery query = new LoadSignalTimesQuery();
    query.run();

    return query;
  }

  /**
   * Obtain the list of the most recent cache tokens.
   *
   * @return A map of the most recent cache tokens for each cache type.
   * @throws PersistenceException
   */
  public static Map<String, Long> getCacheTokens() throws PersistenceException
  {
    // Runs the grouped query, so each key appears once with its newest timestamp.
    LoadSignalTimesQuery query = runSignalTimesQuery();
    Map<String, Long> cacheTokens = new HashMap<>();

    // Map each cache key to its last modified time.
    for (String cacheToken : query.getCacheKeys())
    {
      cacheTokens.put(cacheToken, query.getLastModified(cacheToken));
    }

    return cacheTokens;
  }

  /**
   * Load the latest values for each of the signal times as a string and timestamp.
   */
  public static class LoadSignalTimesQuery extends SelectQuery
  {
    private final Map<String, Long> _mapTimes = new HashMap<>();


    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      String cacheKey = rst.getString("cache_key");
      Timestamp tstamp = rst.getTimestamp("last_modified");
      // A NULL last_modified makes tstamp null and this line throws.
      Long lastModified = tstamp.getTime();

      // Keys are unique per row because the SQL groups by cache_key; a repeated key would keep the
      // last row read.
      _mapTimes.put(cacheKey, lastModified);
    }

    protected Set<String> getCacheKeys()
    {
      return _mapTimes.keySet();
    }

    public Long getLastModified(String signalKey)
    {
      return _mapTimes.get(signalKey);
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // MAX per cache_key gives the newest token for each key, which the cleanup task keeps.
      String sql = "SELECT cache_key, MAX( last_modified ) last_modified FROM cache_tokens GROUP BY cache_key";
      return con.prepareStatement(sql);
    }

  }
}
