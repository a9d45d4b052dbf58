/*
 * Loads and saves a course's gradebook custom views, keeping each view's alias map in the separate
 * gb_custom_view_alias table next to the mapped view row. persist clears a view's alias rows when
 * its id is a PkId, saves the view through the parent DAO, then inserts one alias row per map
 * entry, with the key's prefix choosing which foreign-key column holds the value. The loaders
 * reverse this. loadById reads one view's alias rows, and the course-wide list loaders fetch every
 * alias row of the course in one joined query and match each row to a view by id. Other methods
 * delete views by course, run a stored procedure for a course, list view ids through an external
 * query and set the favorite flag.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.RowVersion;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GroupView;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GradebookCustomViewDAO extends SimpleDAO<GradebookCustomView>
{
  /**
   * Alias name passed with the mapping to the SimpleSelectQuery in both course-wide list loaders.
   */
  private static final String GRADEBOOK_CUSTOM_VIEW = "CV";
  /**
   * Used when the database generates pk1 itself; persistAliases binds view id, alias key, then the
   * five foreign-key columns, of which at most one gets a value because the key prefixes cannot
   * overlap.
   */
  private static final String INSERT = "insert into gb_custom_view_alias" +
      " (gradebook_custom_view_pk1, alias, gradebook_main_pk1, gradebook_type_pk1, gb_grading_period_pk1,groups_pk1,student_pk1)"
      + " values ( ?, ?, ?, ?, ?,?,? ) ";

  /**
   * The %s is replaced with the database's sequence next-value expression for
   * gb_custom_view_alias, so pk1 is produced inside the SQL; the seven placeholders bind exactly
   * as in INSERT.
   */
  private static final String INSERT_WITH_PK = "insert into gb_custom_view_alias" +
      " (pk1, gradebook_custom_view_pk1, alias, gradebook_main_pk1, gradebook_type_pk1, gb_grading_period_pk1,groups_pk1,student_pk1)"
      + " values ( %s, ?, ?, ?, ?, ?, ?,? ) ";

  /**
   * favorite_ind is written as "Y" or "N" by updateCustomViewFavorite.
   */
  private static final String UPDATE_FAVORITE = "UPDATE gradebook_custom_view SET favorite_ind = ? WHERE pk1 = ?";

  public static GradebookCustomViewDAO get()
  {
    return new GradebookCustomViewDAO();
  }

  public GradebookCustomViewDAO()
  {
    super(GradebookCustomView.class, "GradebookCustomView");
  }

  /**
   * Mapping built from the annotations on GradebookCustomView; the delete and select queries build
   * their SQL from it.
   */
  private DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(GradebookCustomView.class);
    return map;
  }

  /**
   * Deletes the view rows whose courseId matches; this method itself issues no delete against
   * gb_custom_view_alias.
   */
  public void deleteByCourseId(Id courseId)
  {
    SimpleDeleteQuery q = new SimpleDeleteQuery(getMap());
    q.addWhere("courseId", courseId);
    getDAOSupport().execute(q);
  }

  /**
   * Runs the stored procedure add_all_sys_status_cviews with the course id as its only argument;
   * the rows it creates are defined in the database, not here.
   */
  public void addSystemStatusCustomViews(final Id courseId)
  {
    final String params[] = {"p_crsmain_pk1"};
    StoredProcedureQuery query = new StoredProcedureQuery("add_all_sys_status_cviews", params)
    {
      @Override
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        // Index 1 binds the single declared parameter p_crsmain_pk1.
        Bb5Util.setId(stmt, 1, courseId);
      }
    };
    getDAOSupport().execute(query);
  }

  /**
   * A bookVersion above zero keeps only views whose row version is greater, so a caller holding
   * version 5 receives only views changed since then; zero or a negative value returns every view
   * of the course.
   */
  public List<GradebookCustomView> getCustomViews(Id courseId, long bookVersion) throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_CUSTOM_VIEW);

    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("courseId", courseId));
    if (bookVersion > 0)
    {
      crit.add(activityBuilder.greaterThan("version", new RowVersion(bookVersion)));
    }
    List<GradebookCustomView> customViews = getDAOSupport().loadList(q);

    // With no views there is nothing to match alias rows to, so the alias query is skipped.
    if (!customViews.isEmpty())
    {
      addAliases(customViews, courseId);
    }
    return customViews;
  }

  /**
   * Same loading as getCustomViews but filtered on the favorite flag instead of the version, with
   * aliases attached the same way.
   */
  public List<GradebookCustomView> getFavoriteCustomViews(Id courseId) throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_CUSTOM_VIEW);

    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("courseId", courseId));
    crit.add(activityBuilder.equal("favorite", true));

    List<GradebookCustomView> customViews = getDAOSupport().loadList(q);
    if (!customViews.isEmpty())
    {
      addAliases(customViews, courseId);
    }
    return customViews;
  }

  @Override
  public void persist(GradebookCustomView customView)
  {
    // Clearing runs only when the id is a PkId; a null or other kind of id skips it. Because
    // persistAliases only inserts, re-saving without this delete would leave the old alias rows
    // beside the new ones.
    if (customView.getId() != null && customView.getId() instanceof PkId)
    {
      clearExistingAliases(customView.getId());
    }

    // Saving the view first lets persistAliases use the id the view then holds as each alias row's
    // gradebook_custom_view_pk1.
    super.persist(customView);

    // With a null alias map, any alias rows cleared above are not replaced, so the view is left
    // with no aliases.
    if (customView.getAliases() != null)
    {
      persistAliases(customView);
    }
  }

  //For an update, we delete all the aliases and re-create them each time
  private void clearExistingAliases(Id customViewId)
  {
    final String sql = "delete from gb_custom_view_alias where gradebook_custom_view_pk1 = ?";
    JdbcQueryHelper delete = new JdbcQueryHelper(sql);
    delete.setId(1, customViewId);
    delete.executeUpdate();
  }

  /**
   * One prepared statement is rebound and run once per alias entry. For example, key "gp_3" puts
   * the value into gb_grading_period_pk1 and NULL into the other four columns, while a key with
   * none of the five prefixes writes all five as NULL, a row the loaders later log and skip.
   */
  private void persistAliases(GradebookCustomView customView)
  {
    DbType dbType = BbDatabase.getDefaultInstance().getType();
    final String sql;
    // Picks the insert that leaves pk1 to the database or the one that fills it from a sequence,
    // depending on the default database type.
    if (dbType.getProperties().usesAutoIncrementPrimaryKeys())
    {
      sql = INSERT;
    }
    else
    {
      sql = String.format(INSERT_WITH_PK, dbType.getDML().sequenceNextVal("gb_custom_view_alias"));
    }
    JdbcQueryHelper insertItem = new JdbcQueryHelper(sql, false);
    try
    {
      for (Map.Entry<String, Id> entry : customView.getAliases().entrySet())
      {
        // Every one of the seven parameters is set on each pass, so no value from the previous
        // entry carries over.
        insertItem.setId(1, customView.getId());
        String key = entry.getKey();
        insertItem.setString(2, key);
        // Keys starting with "I_" go to gradebook_main_pk1; the checks are case-sensitive.
        if (key.startsWith("I_"))
        {
          insertItem.setId(3, entry.getValue());
        }
        else
        {
          insertItem.setNull(3, Types.NUMERIC);
        }
        if (key.startsWith("c_"))
        {
          insertItem.setId(4, entry.getValue());
        }
        else
        {
          insertItem.setNull(4, Types.NUMERIC);
        }
        if (key.startsWith("gp_"))
        {
          insertItem.setId(5, entry.getValue());
        }
        else
        {
          insertItem.setNull(5, Types.NUMERIC);
        }
        if (key.startsWith("gr_"))
        {
          insertItem.setId(6, entry.getValue());
        }
        else
        {
          insertItem.setNull(6, Types.NUMERIC);
        }
        if (key.startsWith("st_"))
        {
          insertItem.setId(7, entry.getValue());
        }
        else
        {
          insertItem.setNull(7, Types.NUMERIC);
        }
        // Runs the insert without closing so the statement can be reused for the next entry; it is
        // closed once in the finally block even if an insert fails.
        insertItem.executeUpdateNoClose();
      }
    }
    finally
    {
      insertItem.close();
    }
  }

  /**
   * Aliases are attached only when the parent returns a view.
   */
  @Override
  public GradebookCustomView loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    GradebookCustomView customView = super.loadById(id);
    if (customView != null)
    {
      addAliases(customView);
    }

    return customView;
  }

  /**
   * Each alias row's value is the first non-null of gradebook_main_pk1, gradebook_type_pk1,
   * gb_grading_period_pk1, groups_pk1 and student_pk1, read as an id of the matching data type; a
   * row with all five null is logged and skipped.
   */
  private void addAliases(GradebookCustomView customView)
  {
    final String sql =
        "select alias, gradebook_main_pk1, gradebook_type_pk1, " + "gb_grading_period_pk1,groups_pk1,student_pk1  " +
            "from gb_custom_view_alias where gradebook_custom_view_pk1 = ?";
    JdbcQueryHelper getCustomViewAliases = new JdbcQueryHelper(sql);
    getCustomViewAliases.setId(1, customView.getId());
    try
    {
      getCustomViewAliases.executeQuery();
      while (getCustomViewAliases.next())
      {
        String alias = getCustomViewAliases.getString(1);
        Id value = getCustomViewAliases.getId(2, GradableItem.DATA_TYPE);
        if (value == null)
        {
          value = getCustomViewAliases.getId(3, GradebookType.DATA_TYPE);
        }
        if (value == null)
        {
          value = getCustomViewAliases.getId(4, GradingPeriod.DATA_TYPE);
        }
        if (value == null)
        {
          value = getCustomViewAliases.getId(5, GroupView.DATA_TYPE);
        }
        if (value == null)
        {
          value = getCustomViewAliases.getId(6, CourseUserInformation.DATA_TYPE);
        }
        if (value == null)
        {
          //no foreign key set, log the incorrect data and skip it
          final String msg = "incorrect alias data found (no FK) and ignored, custom View id is " + customView.getId();
          LogServiceFactory.getInstance().logError(msg);
        }
        else
        {
          // A repeated alias key keeps the value of the last row read.
          customView.getAliases().put(alias, value);
        }
      }
    }
    finally
    {
      getCustomViewAliases.close();
    }
  }

  /**
   * One query reads every alias row of the course through the join on crsmain_pk1, then each row
   * is matched to a view by a linear scan, costing rows times views comparisons. Rows belonging to
   * views not in the list, such as views left out by the version or favorite filter, match nothing
   * and are dropped.
   */
  private void addAliases(List<GradebookCustomView> courseCustomViews, Id courseId)
  {
    final String sql =
        "select gradebook_custom_view_pk1, alias, a.gradebook_main_pk1, a.gradebook_type_pk1, " +
            "a.gb_grading_period_pk1,a.groups_pk1,a.student_pk1  " +
            "from gb_custom_view_alias a " +
            " join gradebook_custom_view f on f.pk1 = a.gradebook_custom_view_pk1 " +
            " where f.crsmain_pk1 = ?";
    JdbcQueryHelper getCustomViewAliases = new JdbcQueryHelper(sql);
    getCustomViewAliases.setId(1, courseId);
    try
    {
      getCustomViewAliases.executeQuery();
      while (getCustomViewAliases.next())
      {
        Id customViewId = getCustomViewAliases.getId(1, GradebookCustomView.DATA_TYPE);
        String alias = getCustomViewAliases.getString(2);
        for (GradebookCustomView customView : courseCustomViews)
        {
          if (customView.getId().equals(customViewId))
          {
            Id value = getCustomViewAliases.getId(3, GradableItem.DATA_TYPE);
            if (value == null)
            {
              value = getCustomViewAliases.getId(4, GradebookType.DATA_TYPE);
            }
            if (value == null)
            {
              value = getCustomViewAliases.getId(5, GradingPeriod.DATA_TYPE);
            }
            if (value == null)
            {
              value = getCustomViewAliases.getId(6, GroupView.DATA_TYPE);
            }
            if (value == null)
            {
              value = getCustomViewAliases.getId(7, CourseUserInformation.DATA_TYPE);
            }
            if (value == null)
            {
              //no foreign key set, log the incorrect data and skip it
              final String msg = "incorrect alias data found (no FK) and ignored, custom view id is ";
              LogServiceFactory.getInstance()
                  .logError("incorrect alias data found (no FK) and ignored, custom view id is " + customView.getId());
            }
            else
            {
              //correct data
              customView.getAliases().put(alias, value);
            }
            // Stops at the first view with that id, so the row is applied at most once.
            break;
          }
        }
      }
    }
    finally
    {
      getCustomViewAliases.close();
    }
  }

  /**
   * Runs the named external query for the course, and the result handler turns each row's pk1 into
   * a GradebookCustomView id; a checked PersistenceException is rethrown wrapped in
   * PersistenceRuntimeException.
   */
  public List<Id> getIdsForCourse(Id courseId)
  {
    ExternalSelectQuery query =
        ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_custom_view_ids");
    query.setValue("course_id", courseId);

    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery innerQuery, ResultSet rst) throws SQLException, PersistenceException
      {
        List<Object> lst = new ArrayList<Object>();
        while (rst.next())
        {
          lst.add(Id.generateId(GradebookCustomView.DATA_TYPE, rst.getLong("pk1")));
        }
        return lst;
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    List<Id> results = query.getResults();

    return results;
  }

  /**
   * Stores true as "Y" and false as "N" in favorite_ind of the row with the given pk1.
   */
  public void updateCustomViewFavorite(Id customViewId, boolean favorite)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_FAVORITE);
    if (favorite)
    {
      query.setString(1, "Y");
    }
    else
    {
      query.setString(1, "N");
    }
    query.setId(2, customViewId);
    query.executeUpdate();
  }
}
