package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The WHERE conditions of a query: criteria built here are ANDed together when added.
 */
public interface Criteria extends CriterionBuilder
{
  QueryContext getQueryContext();

  /** A builder whose criteria refer to the attributes of the given alias. */
  CriterionBuilder createBuilder( String... alias );

  Criteria add( Criterion c );

  /**
   * generateSql and bind must visit the criteria in the same order so each placeholder gets its
   * own value.
   */
  String generateSql();

  void bind( PreparedStatement stmt, BindIndex index ) throws SQLException;

  /**
   * True when no criterion was added.
   */
  boolean isEmpty();
}
