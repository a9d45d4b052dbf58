package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A query used as the value list of an IN condition.
 */
public interface Subquery
{
  String generateSql( Criteria criteria );

  /**
   * Binds into the outer statement, so its placeholders take positions where its SQL sits.
   */
  void bind( PreparedStatement stmt, BindIndex index, Criteria criteria ) throws SQLException;
}
