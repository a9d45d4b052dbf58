/*
 * Loader contract for design template course menu entries, found either by Id or as every entry of
 * one template UID.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Loads the course menu entries of design templates.
 */
public interface DesignTemplateCourseTocDbLoader extends Loader
{
  /**
   * Name under which DbLoaderFactory finds the loader; it must match the registered name.
   */
  public static final String TYPE = "DesignTemplateCourseTocDbLoader";

  /**
   * Shared factory field through which callers reach the loader.
   */
  public static final DbLoaderFactory<DesignTemplateCourseTocDbLoader> Default = DbLoaderFactory.newInstance(DesignTemplateCourseTocDbLoader.class, TYPE);

  public DesignTemplateCourseToc loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Declares only PersistenceException, unlike loadById, which also declares KeyNotFoundException.
   */
  public List<DesignTemplateCourseToc> loadByTemplateUid(String templateUid) throws PersistenceException;
}
