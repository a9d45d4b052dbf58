/*
 * Declares a database object map that also exposes a separate list of simple mappings.
 */
package blackboard.persist.impl.mapping;

import java.util.List;

public interface AggregateObjectMap extends DbObjectMap
{
  public List<Mapping> getSimpleMappingList();
}
