/*
 * Looks up a score provider by matching the mapped handle property, passing a null connection to
 * the base loader.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.ScoreProvider;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.ScoreProviderDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads score providers by handle.
 */
public class ScoreProviderDbLoaderImpl extends NewBaseDbLoader<ScoreProvider> implements ScoreProviderDbLoader
{
  public ScoreProvider loadByHandle(String handle) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ScoreProviderDbMap.MAP);
    query.addWhere("handle", handle);
    // Any KeyNotFoundException from loadObject goes to the caller, unlike
    // GradeBookSettingsDbLoaderImpl, which maps it to null.
    return loadObject(query, null);
  }
}
