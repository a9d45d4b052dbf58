/*
 * Declares a single lookup of a score provider by its string handle, with no Connection form.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.ScoreProvider;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

/**
 * Loader of score providers (the tools that supply grades to gradebook columns).
 */
public interface ScoreProviderDbLoader extends Loader
{
  public static final String TYPE = "ScoreProviderDbLoader";

  public static final DbLoaderFactory<ScoreProviderDbLoader> Default = DbLoaderFactory.newInstance(ScoreProviderDbLoader.class, TYPE);

  /**
   * The handle is a String, not an Id; ScoreProviderDbLoaderImpl matches it against the mapped
   * handle property.
   */
  public ScoreProvider loadByHandle(String handle) throws KeyNotFoundException, PersistenceException;
}
