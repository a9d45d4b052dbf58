/*
 * Contract for an optional item analysis feature and its menu item.
 */
package blackboard.platform.itemanalysis;

import blackboard.persist.PersistenceException;

public interface ItemAnalysisService
{
  boolean isAvailable();

  <T> T getContextMenuItem() throws PersistenceException;
}
