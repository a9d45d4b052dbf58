package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One condition of a {@link Criteria}.
 */
public interface Criterion
{
  String generateSql( Criteria criteria );

  /**
   * Gets the same criteria as generateSql; the values bound must match its placeholders in number
   * and order.
   */
  void bind( PreparedStatement stmt, BindIndex index, Criteria criteria ) throws SQLException;
}
