package blackboard.platform.itemanalysis;

import blackboard.persist.PersistenceException;

/**
 * Returned when an implementation of <code>ItemAnalysisService</code> isn't found in the extension registry.
 */
public class NullItemAnalysisService implements ItemAnalysisService
{
  @Override
  public boolean isAvailable()
  {
    // Callers should check this before using getContextMenuItem.
    return false;
  }

  @Override
  public <T> T getContextMenuItem() throws PersistenceException
  {
    // Callers get null here, not an exception.
    return null;
  }
}
