package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds a value of an attribute at the current index and moves the index past it.
 */
public interface Binder
{
  /**
   * Each call moves index past what it bound; SimpleBinder moves it by exactly one.
   */
  void bind( PreparedStatement stmt, BindIndex index, Object value ) throws SQLException;
}
