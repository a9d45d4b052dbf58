/*
 * Turns a result set into a list with one Integer per row, read from the first column of that row,
 * in row order. An empty result set gives an empty list.
 */
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CountResultHandler implements ResultHandler
{
  /**
   * Assumes count in first column of ResultSet.
   */
  @Override
  public List<Object> processResults(SelectQuery sq, ResultSet rst) throws SQLException, PersistenceException
  {
    List<Object> results = new ArrayList<Object>();
    while (rst.next())
      results.add(Integer.valueOf(rst.getInt(1)));

    return results;
  }

}
