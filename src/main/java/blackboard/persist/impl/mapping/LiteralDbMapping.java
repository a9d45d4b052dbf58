package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;

/**
 * A mapping whose columns are written as fixed SQL text (such as the current time) rather than bound values.
 */
public interface LiteralDbMapping extends Mapping
{
  /** The SQL text for each column, in the order of {@link #getColumns()}. */
  String[] getLiteralValues( BbDatabase db );
}
