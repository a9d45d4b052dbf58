package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Something whose parameters are bound into a statement from a given index on.
 */
public interface Bindable
{
  /**
   * Must advance index by exactly the number of placeholders it binds, or every later parameter
   * lands one place off.
   */
  void bind( PreparedStatement stmt, BindIndex index ) throws SQLException;
}
