/*
 * Declares lookups of outcome definition categories by id, by course and title, or as every
 * category of a course, plus a check of whether a category is in use. Each comes in a form without
 * a connection and a form that takes the caller's Connection.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.OutcomeDefinitionCategoryDbLoaderImpl}.
 */
public interface OutcomeDefinitionCategoryDbLoader extends Loader
{
  public static final String TYPE = "OutcomeDefinitionCategoryDbLoader";

  /**
   * Shared factory built from this interface and TYPE.
   */
  public static final DbLoaderFactory<OutcomeDefinitionCategoryDbLoader> Default = DbLoaderFactory.newInstance(OutcomeDefinitionCategoryDbLoader.class, TYPE);

  public OutcomeDefinitionCategory loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public OutcomeDefinitionCategory loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns one category, so course and title together pick a single match.
   */
  public OutcomeDefinitionCategory loadByCourseIdAndTitle(Id courseId, String title) throws KeyNotFoundException, PersistenceException;

  public OutcomeDefinitionCategory loadByCourseIdAndTitle(Id courseId, String title, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The list form for a course; it still declares KeyNotFoundException.
   */
  public List<OutcomeDefinitionCategory> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  public List<OutcomeDefinitionCategory> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Answers with a boolean for one category id; what counts as use is decided by the
   * implementation.
   */
  public boolean isInUse(Id categoryId) throws KeyNotFoundException, PersistenceException;

  public boolean isInUse(Id categoryId, Connection con) throws KeyNotFoundException, PersistenceException;
}
