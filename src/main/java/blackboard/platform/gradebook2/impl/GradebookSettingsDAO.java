/*
 * Reads and updates the gradebook settings row of a course, selected by crsmain_pk1.
 * getSettingsForCourse loads the whole mapped object, while the other methods read or write a
 * single column with direct SQL. No method here inserts a settings row, so an update for a course
 * without one changes zero rows.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Types;

public class GradebookSettingsDAO extends SimpleDAO<GradebookSettings>
{
  /**
   * Alias name passed with the mapping to the SimpleSelectQuery in getSettingsForCourse.
   */
  private static final String GRADEBOOK_SETTINGS = "gs";
  private static final String UPDATE_NUM_FROZEN_COLUMNS = "UPDATE gradebook_settings SET num_frozen_columns = ? WHERE crsmain_pk1 = ?";
  private static final String UPDATE_DEFAULT_VIEW = "UPDATE gradebook_settings SET default_grading_period_pk1 = ?, default_custom_view_pk1 = ?  WHERE crsmain_pk1 = ?";
  private static final String UPDATE_PUBLIC_ITEM = "UPDATE gradebook_settings SET public_item_pk1 = ? WHERE crsmain_pk1 = ?";

  public static GradebookSettingsDAO get()
  {
    return new GradebookSettingsDAO();
  }

  public GradebookSettingsDAO()
  {
    super(GradebookSettings.class, "GradebookSettings");
  }

  public DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(GradebookSettings.class);
    return map;
  }

  /**
   * Loads the settings by course through the mapping; a checked PersistenceException is rethrown
   * wrapped in PersistenceRuntimeException.
   */
  public GradebookSettings getSettingsForCourse(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_SETTINGS);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("courseId", courseId));

    try
    {
      return getDAOSupport().load(q);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public void updateNumFrozenColumnsSetting(Id courseId, int numFrozenColumns)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_NUM_FROZEN_COLUMNS);
    query.setInt(1, numFrozenColumns);
    query.setId(2, courseId);
    query.executeUpdate();
  }

  /**
   * Both default columns are written on every call, and a null id is stored as a NUMERIC NULL. For
   * example, passing a custom view with a null grading period sets the view and clears any default
   * grading period already stored.
   */
  public void updateDefaultView(Id courseId, Id defaultGradingPeriod, Id defaultCustomView)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_DEFAULT_VIEW);
    try
    {
      if (null != defaultGradingPeriod)
      {
        query.setId(1, defaultGradingPeriod);
      }
      else
      {
        query.setNull(1, Types.NUMERIC);
      }
      if (null != defaultCustomView)
      {
        query.setId(2, defaultCustomView);
      }
      else
      {
        query.setNull(2, Types.NUMERIC);
      }
      query.setId(3, courseId);
      query.executeUpdate();
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Writes public_item_pk1 for the course's settings row.
   */
  public void updatePublicItemId(Id courseId, Id publicItemId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_PUBLIC_ITEM);
    query.setId(1, publicItemId);
    query.setId(2, courseId);
    query.executeUpdate();
  }

  /**
   * Reads public_forced_ind as a boolean, with false passed to getFirstYesNo as the default.
   */
  public boolean isPublicForced(Id courseId)
  {
    final String sql = "select public_forced_ind from gradebook_settings where crsmain_pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    return query.setId(1, courseId).getFirstYesNo(false);
  }

  /**
   * setYesNo writes the flag in the same column that isPublicForced reads.
   */
  public void setPublicForced(Id courseId, boolean isPublicForced)
  {
    final String sql = "update gradebook_settings set public_forced_ind = ? where crsmain_pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setYesNo(1, isPublicForced);
    query.setId(2, courseId);
    query.executeUpdate();
  }

  /**
   * Reads upgrade_version for the course, with 0 passed to getFirstInt as the default.
   */
  public int getUpgradeVersion(Id courseId)
  {
    final String sql = "select upgrade_version from gradebook_settings where crsmain_pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    return query.setId(1, courseId).getFirstInt(0);
  }

  public void setUpgradeVersion(Id courseId, int version)
  {
    // When assertions are enabled, a version of zero or below fails here before any SQL runs;
    // setParameters then binds version and courseId to the two placeholders in that order.
    assert version > 0;
    final String sql = "update gradebook_settings set upgrade_version = ? where crsmain_pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setParameters(version, courseId).executeUpdate();
  }
}
