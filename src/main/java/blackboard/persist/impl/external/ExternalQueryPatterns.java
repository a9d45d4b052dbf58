package blackboard.persist.impl.external;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Various convenience methods
 */
public class ExternalQueryPatterns {

  /**
   * Assumes the select query selects an id. It will find the ids and return them in a list,
   * which may have more than one element.
   * @param query
   * @param datatype - the data type of the id
   * @return the selected ids
   */
  public static List<Id> getIdList(ExternalSelectQuery query, DataType datatype) {
    final List<Id> ids = new ArrayList<Id>();
    // The handler collects ids into the local list and returns an empty list, so the query's own
    // results are left empty.
    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery theQuery, ResultSet rst) {
        JdbcQueryHelper getIds = new JdbcQueryHelper(rst);
        ids.addAll(getIds.getAllIds(datatype));
        return Collections.emptyList();
      }
    });
    
    try {
      query.run();
    }
    catch (PersistenceException e) {
      // The checked exception is wrapped so callers get an unchecked one.
      throw new RuntimeException(e);
    }
    return ids;
  }
  
  /**
   * Assumes the select query selects a single long. That value will be retrieved and returned.
   * The caller is responsible for interpreting the results. Only the first long (if there 
   * are more than one) will be returned.
   * @param query - the query itself
   * @param notFoundValue - the value if the result set came back empty
   * @return the first long, or notFoundValue
   */
  public static Long getFirstLong(ExternalSelectQuery query, final Long notFoundValue) {
    final List<Long> longs = new ArrayList<Long>();
    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery theQuery, ResultSet rst) {
        JdbcQueryHelper getLong = new JdbcQueryHelper(rst);
        // Each time the handler runs it adds one value, which is notFoundValue when the result set
        // is empty.
        longs.add(getLong.getFirstLong(notFoundValue));
        return Collections.emptyList();
      }
    });
    
    try {
      query.run();
    }
    catch (PersistenceException e) {
      throw new RuntimeException(e);
    }
    
    // This also covers the case where the handler never runs, falling back to notFoundValue.
    Long firstLong = longs.size() > 0 ? longs.get(0) : notFoundValue;
    return firstLong;
  }
}
