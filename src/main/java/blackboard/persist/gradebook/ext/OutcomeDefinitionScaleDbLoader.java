/*
 * Declares lookups of outcome definition scales by id, by course and title, or as every scale of a
 * course, plus a check of whether a scale is in use. Each has a form without a connection and a
 * form that takes the caller's Connection.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.OutcomeDefinitionScaleDbLoaderImpl}.
 */
public interface OutcomeDefinitionScaleDbLoader extends Loader
{
  public static final String TYPE = "OutcomeDefinitionScaleDbLoader";

  /**
   * Shared factory built from this interface and TYPE.
   */
  public static final DbLoaderFactory<OutcomeDefinitionScaleDbLoader> Default = DbLoaderFactory.newInstance(OutcomeDefinitionScaleDbLoader.class, TYPE);

  public OutcomeDefinitionScale loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public OutcomeDefinitionScale loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Course and title together return one scale, not a list.
   */
  public OutcomeDefinitionScale loadByCourseIdAndTitle(Id courseId, String title) throws KeyNotFoundException, PersistenceException;

  public OutcomeDefinitionScale loadByCourseIdAndTitle(Id courseId, String title, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<OutcomeDefinitionScale> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  public List<OutcomeDefinitionScale> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a boolean for one scale id, with the same shape as the category loader's isInUse.
   */
  public boolean isInUse(Id scaleId) throws KeyNotFoundException, PersistenceException;

  public boolean isInUse(Id scaleId, Connection con) throws KeyNotFoundException, PersistenceException;
}
