/*
 * Loader contract that finds one DesignTemplate by its template UID string.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;


/**
 * Loads design templates (course and organization defaults).
 */
public interface DesignTemplateDbLoader extends Loader
{
  /**
   * Name under which DbLoaderFactory finds the loader; it must match the registered name.
   */
  public static final String TYPE = "DesignTemplateDbLoader";

  /**
   * Shared factory field through which callers reach the loader.
   */
  public static final DbLoaderFactory<DesignTemplateDbLoader> Default = DbLoaderFactory.newInstance(DesignTemplateDbLoader.class, TYPE);

  public DesignTemplate loadByTemplateUid(String templateUid) throws KeyNotFoundException, PersistenceException;
}
