package blackboard.persist.impl;

import java.util.List;

/**
 * Turns the objects unmarshalled from one row (one per map of the query) into the row's result.
 */
public interface RowTransformer
{
  Object transformRow( List<Object> row );
}
