/*
 * Binds one value with setObject at the current index, leaving its SQL type to the JDBC driver.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Binder;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds any value as a plain JDBC object.
 */
public class SimpleBinder implements Binder
{
  public void bind( PreparedStatement stmt, BindIndex index, Object value ) throws SQLException
  {
    stmt.setObject( index.getIndex(), value );
    // At index 3 it binds parameter 3 and leaves the index at 4.
    index.increment();
  }
}
