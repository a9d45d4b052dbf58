/*
 * Loads, updates and deletes gradable items kept in the gradebook_main table. Mapped saves and
 * loads come from the generic SimpleDAO, and this class adds many targeted queries on top. Reads
 * go through criteria queries over the annotation map from getMap, through hand-written SQL run by
 * JdbcQueryHelper, through named external queries, or through small ModificationQuery subclasses
 * that bind a prepared statement. Saving an item that uses delegated grading also rebuilds its
 * delegated graders and attempts, then flushes the cached gradebook data for that item. Removal is
 * a soft delete of one item or a physical delete of a course's items, both through the
 * gradebook_main_rm stored procedure and both preceded by a grade-column-removed event.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.Queries;
import blackboard.persist.RowVersion;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookCachingLoader;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @persistence.dao
 * 
 */
public class GradableItemDAO extends SimpleDAO<GradableItem>
{
  /**
   * Binds the flag as 'Y' or 'N' first and the item's pk1 second, and is used only by
   * UpdateVisibleInBookQuery.
   */
  private static final String UPDATE_VISIBLE_IN_BOOK = "UPDATE gradebook_main SET visible_in_book_ind=? WHERE pk1 = ?";

  /**
   * Sets the student-visibility flag of a single item: the 'Y' or 'N' value goes first and pk1
   * second, as bound by UpdateVisibleToStudentsQuery.
   */
  private static final String UPDATE_VISIBLE_INDEX = "UPDATE gradebook_main SET visible_ind=? WHERE pk1 = ? ";

  /**
   * Parameter order is position, grading period, category, in-book flag, all-periods flag, then
   * item pk1; updateLayout binds them in exactly that order, so any change here must be matched
   * there.
   */
  private static final String UPDATE_LAYOUT = "UPDATE gradebook_main SET position = ?, grading_term_pk1 = ?, gradebook_type_pk1 = ?, visible_in_book_ind=?, visible_in_all_terms_ind=?  WHERE pk1 = ?";

  /**
   * Removes the custom view alias rows that point at one item; run by preDeleteItem with the
   * item's id as the only parameter.
   */
  private static final String DELETE_CUSTOM_VIEW_ALIAS = "DELETE gb_custom_view_alias WHERE gradebook_main_pk1 = ?";

  /**
   * Removes the formula alias rows that point at one item; run by preDeleteItem right after the
   * custom view alias delete.
   */
  private static final String DELETE_FORMULA_ALIAS = "DELETE gradebook_formula_alias WHERE gradebook_main_pk1 = ?";

  /**
   * Nulls the assessment, content, link and score-provider references and the two external URLs,
   * but has no WHERE clause. The trailing space after the last assignment lets both
   * clearExternalReferences overloads append their own WHERE clause directly.
   */
  private static final String CLEAR_EXTERNAL_REF_QUERY = "UPDATE gradebook_main SET qti_asi_data_pk1 = null, course_contents_pk1 = null, linkrefid = null ,"
      + "ext_asmt_analysis_url = null, ext_atmpt_handler_url = null,"
      + "score_provider_handle = null ";

  /**
   * Table alias used by the mapped queries. GradableItemRowHandler reads columns through
   * MappingUtils.buildColumnAlias("gm", ...), so a query that uses that handler must select with
   * this same alias.
   */
  private static final String GRADEBOOK_MAIN = "gm";

  /**
   * Alias of the joined gradebook settings table in loadExternalGradeItem, where the builder for
   * the join criteria is created under it.
   */
  private static final String GRADEBOOK_SETTINGS = "gs";

  /**
   * Default constructor
   */
  public GradableItemDAO()
  {
    // Registers GradableItem as the persisted type under the name "GradableItem" with the generic
    // SimpleDAO base.
    super(GradableItem.class, "GradableItem");
  }

  /**
   * Shared instance returned by get(); the DAO keeps no per-call state in instance fields, so
   * callers can share it.
   */
  private static final GradableItemDAO INSTANCE = new GradableItemDAO();

  /**
   * Filled lazily by GradableItemRowHandler on first use through reflection and then reused by
   * every later row; it stays null if the lookup fails.
   */
  private static DataType ASI_DATA_TYPE = null;

  public static GradableItemDAO get()
  {
    return INSTANCE;
  }

  /**
   * Each call builds the mapping from GradableItem's annotations through AnnotationMappingFactory;
   * every criteria query in this class starts from it.
   */
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(GradableItem.class);
  }

  /**
   * Writes only course_contents_pk1 for the item's row. Both ids are checked when the query object
   * is built, so an unset id throws IllegalArgumentException before any SQL runs.
   */
  public void updateCourseContentId(GradableItem item, Id contentId) throws PersistenceException
  {
    UpdateCourseContentIdQuery updateCourseContentIdQuery = new UpdateCourseContentIdQuery(contentId, item.getId());
    updateCourseContentIdQuery.run();
  }

  /**
   * Single-column update that points an item's row at a content id. Both ids are validated in the
   * constructor, so an instance that exists always holds two valid ids by the time
   * prepareStatement binds them.
   */
  private static class UpdateCourseContentIdQuery extends ModificationQuery
  {
    private Id _courseContentId;
    private Id _gradableItemId;

    public UpdateCourseContentIdQuery(Id courseContentId, Id gradableItemId)
    {
      _courseContentId = courseContentId;
      _gradableItemId = gradableItemId;

      // The fields are assigned before this check, but when it fails the constructor throws, so no
      // half-valid object ever reaches run().
      if (!Id.isValid(courseContentId) || !Id.isValid(gradableItemId))
      {
        String msg = "Invalid arguments passed to updateCourseContentIdQuery of GradableItemDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      // The content id fills the first placeholder (course_contents_pk1) and the item id the
      // second (pk1), matching the order in getSql.
      String sql = getSql();
      PreparedStatement stmt = con.prepareStatement(sql);
      Bb5Util.setId(stmt, 1, _courseContentId);
      Bb5Util.setId(stmt, 2, _gradableItemId);

      return stmt;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("UPDATE gradebook_main set course_contents_pk1 = ? where pk1 = ?");

      return sql.toString();
    }
  }

  /**
   * Stores only the provider's handle string, not the provider object. The item id must be valid
   * and the provider non-null, or the query constructor throws IllegalArgumentException.
   */
  public void updateScoreProviderHandle(Id gradableItemId, ScoreProvider scoreProvider) throws PersistenceException
  {
    Query query = new UpdateScoreProviderHandleQuery(gradableItemId, scoreProvider);
    query.run();
  }

  /**
   * Single-column update of score_provider_handle, built the same way as
   * UpdateCourseContentIdQuery but binding a string taken from ScoreProvider.getHandle().
   */
  private static class UpdateScoreProviderHandleQuery extends ModificationQuery
  {
    private Id _gradableItemId;
    private ScoreProvider _scoreProvider;

    public UpdateScoreProviderHandleQuery(Id gradableItemId, ScoreProvider scoreProvider)
    {
      _gradableItemId = gradableItemId;
      _scoreProvider = scoreProvider;

      // Rejects a null provider here because prepareStatement calls getHandle() on it and would
      // otherwise fail only when the statement is being built.
      if (!Id.isValid(gradableItemId) || null == scoreProvider)
      {
        String msg = "Invalid arguments passed to UpdateScoreProviderHandleQuery of GradableItemDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      String sql = getSql();
      PreparedStatement stmt = con.prepareStatement(sql);
      // The handle string goes into the first placeholder and the item id into the second, as in
      // "set score_provider_handle = ? where pk1 = ?".
      stmt.setString(1, _scoreProvider.getHandle());
      Bb5Util.setId(stmt, 2, _gradableItemId);

      return stmt;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("UPDATE gradebook_main set score_provider_handle = ? where pk1 = ?");

      return sql.toString();
    }
  }

  /**
   * Saves the item through the base DAO, then its delegated graders when delegated grading is on,
   * then flushes the cache entries for the item. The graders come after the base save so that
   * item.getId() is set for a new item before it is copied onto each grader.
   */
  @Override
  public void persist(GradableItem item) throws PersistenceRuntimeException
  {
    // A position of -1 is stored as 0, so an item saved without a position is placed at the start
    // rather than written with a negative position.
    if (item.getPosition() == -1)
      item.setPosition(0);
    super.persist(item);

    if (item.isDelegatedGrading())
      persistDelegatedGraders(item);

    // Runs after both saves, so any cached gradebook data for this item id is dropped only once
    // the new rows are written.
    GradebookCachingLoader.getInstance().flushByGradableItemId(item.getId());
  }

  /**
   * Saves the delegated graders of one item and rebuilds the delegated attempts. When the item has
   * no graders, each course member returned for the "course.gradebook.MODIFY" entitlement gets an
   * ALL-type grader. Random graders then get their user sets through DelegatedGraderRandomizer,
   * and all graders are saved. It relies on item.getId() already being set, which persist ensures
   * by saving the item first.
   */
  public void persistDelegatedGraders(GradableItem item)
  {
    Set<DelegatedGrader> graders = item.getDelegatedGraders();
    // if there are no graders, add an ALL-type grader for every member allowed to modify the gradebook
    if (graders == null || graders.size() == 0)
    {
      graders = new HashSet<DelegatedGrader>();
      
      try
      {
        // Each default grader is saved one at a time as it is created, and is saved again later
        // together with the others by DelegatedGraderDAO.get().persist(itemId, graders).
        List<CourseMembership> possibleGraders = CourseMembershipDbLoaderEx.Default
          .getInstance().loadByCourseIdAndEntitlement(item.getCourseId(),
           "course.gradebook.MODIFY");
         if (possibleGraders != null)
         {
           for(CourseMembership grader : possibleGraders)
           {
             DelegatedGrader dg = new DelegatedGrader();
             dg.setGradableItemId(item.getId());
             dg.setUserId(grader.getUserId());
             dg.setType(DelegatedGrader.GraderType.ALL);
             
             DelegatedGraderDAO.get().persist(dg);
             graders.add(dg);
           }
         }
      }
      // if there's an error we'll still save the column, and maybe that person 
      // can come in and fix it.
      catch (PersistenceException e)
      {
        // The error is only logged, so the column stays saved even if no default graders were
        // created; graders holds those made before the failure, and if it is empty the block below
        // is skipped.
        LogServiceFactory.getInstance().logError("Failed to create default delegated graders",e);
      }
    }
    
    // An item with no graders left after the default step skips cleanup and attempt creation
    // entirely.
    if (graders != null && graders.size() > 0)
    {
      Id itemId = item.getId();
      // An IdentityHashMap keys entries by object reference rather than by equals, so two grader
      // objects that compare equal each keep their own saved count.
      Map<DelegatedGrader,Integer> randomCountMap = new IdentityHashMap<DelegatedGrader,Integer>();
 
      // set the foreign keys of new graders
      for (DelegatedGrader grader : graders)
      {
        // Copies the item id onto every grader, including ones passed in by the caller, so that
        // each grader refers to this item before cleanup and saving.
        grader.setGradableItemId(itemId);
        
        if (DelegatedGrader.GraderType.RANDOM.equals(grader.getType()))
        {
          // Random counts are keyed by the grader object itself, so graders that share an id before
          // persisting each keep their own saved count here.
          randomCountMap.put(grader, grader.getRandomCount());
          // do not assign random graders yet, need to persist the grader
          // maps first
          grader.setRandomCount(0);
        }
      }
      // delete attempts and grader links that no longer exist
      GradebookManagerFactory.getAttemptManager().deleteExtraneousDelegatedAttemptsAndUsers(item, graders);
       
      
      // restore the random counts
      for (DelegatedGrader grader : graders)
      {
        if (DelegatedGrader.GraderType.RANDOM.equals(grader.getType()))
        {          
          // Puts back the count taken before the counts were zeroed. For example, a RANDOM grader
          // given 5 students has 0 while deleteExtraneousDelegatedAttemptsAndUsers runs and 5
          // again before distributeRandomGraders reads it.
          grader.setRandomCount(randomCountMap.get(grader));
        }
      }
      
      // Now we assign users to the random graders.
      DelegatedGraderRandomizer.Factory.getInstance().distributeRandomGraders (item.getCourseId(),graders);
      
      // save all of the grader settings.
      DelegatedGraderDAO.get().persist(item.getId(), graders);
      
      // Attempts are created only after the graders are saved, first through the attempt manager
      // and then for groups through the group attempt manager.
      GradebookManagerFactory.getAttemptManager().createDelegatedAttempts(item);
      GroupAttemptManagerFactory.getInstance().createDelegatedAttempts(item);
    }

  }

  /**
   * Soft-deletes the item with no modifier id or IP recorded, by passing nulls to the
   * three-argument form.
   */
  @Override
  public void deleteById(Id itemId)
  {
    // Both modifier values are null here, so the stored procedure receives SQL NULL for
    // modifier_pk1 and modifier_ip.
    deleteById(itemId, null, null);
  }

  /**
   * The item is NOT physically removed from the table, but from the BB UI's point of view the item is removed
   * 
   * @param itemId
   * @param modifierId
   * @param modifierIP
   */
  public void deleteById(final Id itemId, final Id modifierId, final String modifierIP)
  {
    // fire grade event: deleted gradable item
    try
    {
      // The item is loaded and the removed event is fired before the stored procedure runs. Any
      // failure to load the item or to register the event is caught and ignored, so the delete
      // itself still goes ahead.
      GradableItem g = loadById(itemId);
      GradeEventManager.Factory.getInstance().registerGradeColumnRemoved(g);
    }
    catch (Exception e)
    {
    }

    // Calls gradebook_main_rm with the item id, soft_delete set to true, and the modifier id and
    // IP, bound in the order the parameter names are listed.
    getDAOSupport().execute(new StoredProcedureQuery("gradebook_main_rm", new String[] { "p1", "soft_delete",
        "modifier_pk1", "modifier_ip" }) {
      /*
       * (non-Javadoc)
       * 
       * @see blackboard.persist.impl.StoredProcedureQuery#marshallParams(java.sql.CallableStatement)
       */
      @Override
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        Bb5Util.setId(stmt, 1, itemId);
        // Passing true here selects the soft-delete path of the procedure, which matches the note
        // above that the row stays in the table.
        stmt.setBoolean(2, true);
        Bb5Util.setId(stmt, 3, modifierId);
        stmt.setString(4, modifierIP);
      }
    });
  }

  /**
   * This method delete information from database physically.
   * 
   * @param courseId
   */
  public void deleteByCourseId(final Id courseId)
  {
    // A null or unset course id is rejected before any event fires or rows are touched; the
    // message is null when the id itself is null.
    if (courseId == null || !courseId.isSet())
      throw new IllegalArgumentException(courseId == null ? null : courseId.toString());

    // getGradableItemByCourse skips items already flagged deleted, so removed events fire only for
    // items still live when the course delete starts.
    List<GradableItem> items = getGradableItemByCourse(courseId);
    if (null != items)
    {
      for (GradableItem item : items)
      {
        // fire grade event: deleted gradable item
        GradeEventManager.Factory.getInstance().registerGradeColumnRemoved(item);
      }
    }

    // Only crsmain_pk1 is passed to gradebook_main_rm here, unlike the single-item call that also
    // passes soft_delete and modifier values.
    getDAOSupport().execute(new StoredProcedureQuery("gradebook_main_rm", new String[] { "crsmain_pk1" }) {
      /*
       * (non-Javadoc)
       * 
       * @see blackboard.persist.impl.StoredProcedureQuery#marshallParams(java.sql.CallableStatement)
       */
      @Override
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        Bb5Util.setId(stmt, 1, courseId);
      }
    });
  }

  /**
   * Walks from the attempt to its grade row and from there to the gradable item, then reads that
   * item's delegated grading flag. When no row matches the attempt id the default FALSE is
   * returned.
   */
  public Boolean isDelegatedGradingByAttemptId(Id attemptId)
  {
    // The attempt id is placed in the last join condition rather than in a WHERE clause; with
    // inner joins the effect is the same single-attempt filter.
    String sql = "select gm.delegated_grading_ind from " + "gradebook_main gm " + "join gradebook_grade gg "
        + "on gg.gradebook_main_pk1=gm.pk1 " + "join attempt a " + "on gg.pk1=a.gradebook_grade_pk1 "
        + "and a.pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, attemptId);

    // default is 'N'.
    return query.getFirstYesNo(Boolean.FALSE);
  }

  /**
   * Get all the gradable items under a course.
   * 
   * @param courseId
   * @return
   */
  public List<GradableItem> getGradableItemByCourse(final Id courseId)
  {
    // Returns every item in the course that is not flagged deleted; an unset id throws
    // IllegalArgumentException with the id value in the message.
    if (courseId == null || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseId", courseId));
    // notEqual on deleted keeps only rows whose flag is not set to true.
    c.add(cb.notEqual("deleted", true));

    return getDAOSupport().loadList(q);
  }

  /**
   * Loads by primary key and then checks the course, so an id that belongs to a different course
   * gives null rather than that course's item.
   */
  public GradableItem getGradableItemByIdAndCourse(Id courseId, Id gradableItemId)
  {
    if (courseId == null || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);

    try
    {
      // loadById is expected to throw KeyNotFoundException for a missing id, which the catch below
      // turns into null.
      GradableItem item = loadById(gradableItemId);
      // only return this item if it's in the expected course
      return item != null && item.getCourseId() != null && item.getCourseId().equals(courseId) ? item : null;
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
    catch (PersistenceRuntimeException e)
    {
      // Other persistence failures are logged with both external ids and then rethrown unchanged.
      LogServiceFactory.getInstance().logError(
          "Failed to get gradableitem by item id: " + gradableItemId.toExternalString() + " and course id: "
              + courseId.toExternalString(), e);
      throw e;
    }
  }

  /**
   * @param courseId
   * @return
   */
  public List<GradableItem> getGradableItemsWithScoreProvider(Id courseId)
  {
    // Selects course items that have a score provider handle and are not deleted.
    assert(courseId != null && courseId.isSet());

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseId", courseId));
    c.add(cb.isNotNull("scoreProviderHandle"));

    // Some databases store an empty string as NULL, so isNotNull alone already excludes empty
    // handles there. On other databases an extra check against "" is added, so a blank handle
    // never counts as a provider.
    DbType dbType = BbDatabase.getDefaultInstance().getType();
    if (!dbType.getProperties().zeroLengthVarcharEquivalentToNull())
    {
      c.add(cb.notEqual("scoreProviderHandle", ""));
    }

    c.add(cb.notEqual("deleted", true));

    return getDAOSupport().loadList(q);
  }

  /**
   * Returns the non-deleted item linked to the assessment id, or null when none is found. An unset
   * id throws IllegalArgumentException.
   */
  public GradableItem getGradableItemByAssessmentId(Id assessmentId)
  {
    if (assessmentId == null || !assessmentId.isSet())
      throw new IllegalArgumentException("assessmentId=" + assessmentId);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("assessmentId", assessmentId));
    c.add(cb.notEqual("deleted", true));

    try
    {
      // load returns a single item; when no row matches, its KeyNotFoundException is turned into
      // null below.
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Looks up by link reference id without any ordering and returns the first match, or null when
   * there is none. When more than one item shares the link id, the duplicate is logged and the
   * first row the database returns is still used.
   */
  public GradableItem getGradableItemByCourseIdAndLinkRefId(Id courseId, String linkRefId)
  {
    List<GradableItem> gbList = getGradableItemListByCourseIdAndLinkRefId(courseId, linkRefId, false);

    if (gbList.size() == 0)
      return null;
    else if (gbList.size() > 1)
    {
      LogServiceFactory.getInstance().logError("Duplicate linkrefid found: linkRefId = " + linkRefId + ", courseId = " + courseId);
    }

    return gbList.get(0);
  }

  /**
   * Public variant that orders the matches by id descending, so the item with the highest id comes
   * first.
   */
  public List<GradableItem> getGradableItemListByCourseIdAndLinkRefId(Id courseId, String linkRefId)
  {
    return getGradableItemListByCourseIdAndLinkRefId(courseId, linkRefId, true);
  }

  /**
   * Shared query for both link-id lookups: the course id must be set and linkRefId must be
   * non-empty, otherwise IllegalArgumentException is thrown. Deleted items are excluded.
   */
  private List<GradableItem> getGradableItemListByCourseIdAndLinkRefId(Id courseId, String linkRefId, boolean isDesceding)
  {
    if (courseId == null || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);

    if (StringUtil.isEmpty(linkRefId))
      throw new IllegalArgumentException("linkRefId=" + linkRefId);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseId", courseId));
    c.add(cb.equal("linkId", linkRefId));
    c.add(cb.notEqual("deleted", true));

    // false as the second argument of addOrderBy gives a descending sort on id; when isDesceding
    // is false no order is added at all.
    if (isDesceding)
      q.addOrderBy("id", false);

    return getDAOSupport().loadList(q);
  }

  /**
   * Finds the item whose linkrefid matches within the course of the given group, by joining groups
   * on the shared course key. It reads at most two rows and returns the id of the first.
   */
  public Id getIdFromGroupAndLinkRefId(Id groupId, String linkRefId)
  {
    String sql = "select gm.pk1 from gradebook_main gm "
        + "join groups g on g.crsmain_pk1 = gm.crsmain_pk1 " + "where gm.linkrefid = ? and g.pk1 = ?";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setString(1, linkRefId);
    query.setId(2, groupId);

    try
    {
      query.executeQuery();
      Id gradableItemId = null;

      // Only the first row supplies the returned id.
      if (query.next())
      {
        gradableItemId = query.getId(1, GradableItem.DATA_TYPE);
      }

      // A second call to next() only checks whether another row exists; if it does, the duplicate
      // is logged, but the first id is still returned.
      if (query.next())
      {
        LogServiceFactory.getInstance().logError("Duplicate linkrefid found: " + linkRefId);
      }

      return gradableItemId;

    }
    finally
    {
      query.close();
    }
  }

  /**
   * Returns non-deleted items in the course whose title matches exactly. Both the course id and a
   * non-empty title are required, or IllegalArgumentException is thrown.
   */
  public List<GradableItem> getGradableItemByCourseAndColumnTitle(Id courseId, String title)
  {
    if (courseId == null || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);

    if (StringUtil.isEmpty(title))
      throw new IllegalArgumentException("title=" + title);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseId", courseId));
    c.add(cb.equal("title", title));
    c.add(cb.notEqual("deleted", true));

    return getDAOSupport().loadList(q);
  }

  /**
   * Row handler that creates a GradableItem from the selected row
   */
  private static class GradableItemRowHandler implements RowHandler
  {

    /**
     * No state is held, so one instance can map any number of rows.
     */
    public GradableItemRowHandler()
    {

    }

    /**
     * Reads the column as a long and checks wasNull, because getLong returns 0 for SQL NULL; a
     * NULL column becomes a null Id rather than an Id built from 0.
     */
    private Id safeId(ResultSet rst, DataType dataType, String column) throws SQLException, PersistenceException
    {
      long id = rst.getLong(column);
      if (rst.wasNull()) return null;
      return Id.generateId(dataType, id);
    }

    /**
     * Builds a GradableItem column by column from a row selected under the "gm" alias, instead of
     * going through the annotation map. Nullable numbers are checked with wasNull so they stay
     * null. Enum and formatted-text fields are set only when the stored string is present, and all
     * Y/N columns go through DbUtil.safeBoolean.
     */
    @Override
    public Object processRow(SelectQuery selectQuery, ResultSet rst) throws SQLException, PersistenceException
    {
      // AsiObject.DATA_TYPE is looked up reflectively once and cached
      if (ASI_DATA_TYPE == null)
      {
        try
        {
          // The class is reached by name and its static DATA_TYPE field read reflectively; passing
          // null to get() is correct for a static field.
          String clazz = "blackboard.data.qti.asi.AsiObject";
          ASI_DATA_TYPE = (DataType) Class.forName(clazz).getField("DATA_TYPE").get(null);
        }
        catch (Exception e)
        {
          // On failure the field stays null, so the lookup is tried again on the next row.
          LogServiceFactory.getInstance().logError("Failed to get the value for AsiObject.DATA_TYPE", e);
        }
      }

      GradableItem g = new GradableItem();
      // aggregation_model is converted through fromEnumString only when it is non-null; a NULL
      // column leaves whatever default GradableItem has.
      String aggModel = rst.getString(MappingUtils.buildColumnAlias("gm", "aggregation_model"));
      if (aggModel != null)
      {
        g.setAggregationModel(GradableItem.AttemptAggregationModel.fromEnumString(aggModel));
      }
      g.setAssessmentId(safeId(rst, ASI_DATA_TYPE, MappingUtils.buildColumnAlias("gm", "qti_asi_data_pk1")));
      String calc = rst.getString(MappingUtils.buildColumnAlias("gm", "calculated_ind"));
      if (calc != null)
      {
        g.setCalculatedInd(GradableItem.CalculationType.fromEnumString(calc));
      }
      g.setCategoryId(safeId(rst, GradebookType.DATA_TYPE, MappingUtils.buildColumnAlias("gm", "gradebook_type_pk1")));
      g.setCourseContentId(safeId(rst, Content.DATA_TYPE, MappingUtils.buildColumnAlias("gm", "course_contents_pk1")));
      g.setCourseId(safeId(rst, Course.DATA_TYPE, MappingUtils.buildColumnAlias("gm", "crsmain_pk1")));
      g.setDateAdded(DbUtil.safeCalendar(rst.getTimestamp(MappingUtils.buildColumnAlias("gm", "date_added"))));
      g.setDateModified(DbUtil.safeCalendar(rst.getTimestamp(MappingUtils.buildColumnAlias("gm", "date_modified"))));
      String desc = rst.getString(MappingUtils.buildColumnAlias("gm", "description"));
      String descType = rst.getString(MappingUtils.buildColumnAlias("gm", "description_type"));
      // The description is set only when both the text and its type column are present, because
      // FormattedText needs a type; a text stored without a type is left unset.
      if (desc != null && descType != null)
      {
        g.setDescription(new FormattedText(desc, FormattedTextMapping.stringToType(descType)));
      }
      g.setDeleted(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm", "deleted_ind"))));
      g.setDisplayTitle(rst.getString(MappingUtils.buildColumnAlias("gm", "display_title")));
      g.setDueDate(DbUtil.safeCalendar(rst.getTimestamp(MappingUtils.buildColumnAlias("gm", "due_date"))));
      g.setExternalAnalysisUrl(rst.getString(MappingUtils.buildColumnAlias("gm", "ext_asmt_analysis_url")));
      g.setExternalAttemptHandlerUrl(rst.getString(MappingUtils.buildColumnAlias("gm", "ext_atmpt_handler_url")));
      g.setGradingPeriodId(safeId(rst, GradingPeriod.DATA_TYPE,
          MappingUtils.buildColumnAlias("gm", "grading_term_pk1")));
      g
          .setGradingSchemaId(safeId(rst, GradingSchema.DATA_TYPE, MappingUtils.buildColumnAlias("gm",
              "gradebook_translator_pk1")));
      g.setHideAttempt(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm", "hide_attempt_ind"))));
      // The item's own id is built with GradableItem.DATA_TYPE; the other safeId calls use the
      // data type of each referenced table, such as Course or GradingSchema.
      g.setId(safeId(rst, GradableItem.DATA_TYPE, MappingUtils.buildColumnAlias("gm", "pk1")));
      g.setLimitedAttendance(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm",
          "limited_attendance_ind"))));
      g.setLinkId(rst.getString(MappingUtils.buildColumnAlias("gm", "linkrefid")));
      // getInt returns 0 for a NULL multiple_attempts, so a missing value is read as 0 attempts.
      g.setMaxAttempts(rst.getInt(MappingUtils.buildColumnAlias("gm", "multiple_attempts")));
      g.setPoints(rst.getDouble(MappingUtils.buildColumnAlias("gm", "possible")));
      // getDouble gives 0.0 for SQL NULL, so wasNull decides whether the stored value was really 0
      // or absent; absent becomes null.
      Double toolComputedPoints = rst.getDouble(MappingUtils.buildColumnAlias("gm", "tool_computed_points"));
      if (rst.wasNull())
      {
        g.setToolComputedPoints(null);
      } else
      {
        g.setToolComputedPoints(toolComputedPoints);
      }
      g.setPosition(rst.getInt(MappingUtils.buildColumnAlias("gm", "position")));
      g.setScorable(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm", "scorable_ind"))));
      g.setScoreProviderHandle(rst.getString(MappingUtils.buildColumnAlias("gm", "score_provider_handle")));
      g.setSecondaryGradingSchemaId(safeId(rst, GradingSchema.DATA_TYPE, MappingUtils.buildColumnAlias("gm",
          "secondary_translator_pk1")));
      g.setShowStatsToStudent(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm",
          "stat_visible_to_stu_ind"))));
      g.setSingleAttempt(DbUtil
          .safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm", "single_attempt_ind"))));
      g.setTitle(rst.getString(MappingUtils.buildColumnAlias("gm", "title")));
      g.setUserCreatedColumn(DbUtil
          .safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm", "user_created_ind"))));
      // The row version is read through DbUtil.getRowVersion, giving the same RowVersion type used
      // by the bookVersionNumber filter in loadCourseGradebook.
      g.setVersion(DbUtil.getRowVersion(rst, MappingUtils.buildColumnAlias("gm", "version")));
      g.setVisibleInAllTerms(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm",
          "visible_in_all_terms_ind"))));
      g
          .setVisibleInBook(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm",
              "visible_in_book_ind"))));
      g.setVisibleToStudents(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm",
          "visible_ind"))));
      // weight is read with getFloat with no wasNull check, so a NULL weight becomes 0.0.
      g.setWeight(rst.getFloat(MappingUtils.buildColumnAlias("gm", "weight")));
      // Same wasNull pattern as tool_computed_points: a NULL grading_decimal_places becomes null,
      // while a stored 0 stays 0.
      int decimalPlaces = rst.getInt(MappingUtils.buildColumnAlias("gm", "grading_decimal_places"));
      if (rst.wasNull())
      {
        g.setGradingDecimalPlaces(null);
      }
      else
      {
        g.setGradingDecimalPlaces(decimalPlaces);
      }
      
      g.setDelegatedGrading(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm",
          "delegated_grading_ind"))));
      g.setAnonymousGrading(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias("gm",
          "anonymous_grading_ind"))));
      // The release criteria are converted to the enum only when present; a NULL column leaves the
      // field unset.
      String anonymousGradingReleaseCriteria = rst.getString(MappingUtils.buildColumnAlias("gm",
          "anon_grading_rel_crit"));
      if (anonymousGradingReleaseCriteria != null)
      {
        g.setAnonymousGradingReleaseCriteria(GradableItem.AnonymousGradingReleaseCriteria
            .fromEnumString(anonymousGradingReleaseCriteria));
      }
      g.setAnonymousGradingReleaseDate(DbUtil.safeCalendar(rst.getTimestamp(MappingUtils.buildColumnAlias("gm",
          "anon_grading_release_date"))));

      // Every field is set from this row alone; nothing from other rows or other queries is merged
      // in.
      return g;
    }
  }

  /**
   * Public entry point that loads calculated and non-calculated items alike and applies no content
   * filter.
   */
  public List<GradableItem> loadCourseGradebook(Id courseId, boolean visibleToStudentOnly,
      long bookVersionNumber, int anonymousFlag) throws PersistenceRuntimeException
  {
    return loadCourseGradebook(courseId, visibleToStudentOnly, bookVersionNumber,anonymousFlag, false, null);
  }

  /**
   * Loads a course's items ordered by position and maps each row with GradableItemRowHandler.
   * Filters are added only for the flags that ask for them. When bookVersionNumber is positive it
   * returns items whose version is newer than that number, deleted ones included; otherwise it
   * returns only non-deleted items.
   */
  List<GradableItem> loadCourseGradebook(Id courseId, boolean visibleToStudentOnly, long bookVersionNumber,
      int anonymousFlag, boolean nonCalculatedItemOnly, Id contentId)
  {
    // The query uses the GRADEBOOK_MAIN alias so that the column names read by
    // GradableItemRowHandler line up.
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_MAIN);

    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();

    crit.add(activityBuilder.equal("courseId", courseId));
    // With visibleToStudentOnly set, hidden columns are dropped; when it is false no visibility
    // filter is added.
    if (visibleToStudentOnly)
    {
      crit.add(activityBuilder.equal("visibleToStudents", Boolean.TRUE));
    }

    // anonymousFlag == 0: non-anonymous
    // anonymousFlag == 1: anonymous
    // anonymousFlag == 2: all
    if (anonymousFlag == 0)
    {
      // A NULL anonymousGrading is treated like false, so the OR of the two criteria keeps columns
      // that were never marked at all.
      Criterion c1 = crit.createBuilder().equal("anonymousGrading", Boolean.FALSE);
      Criterion c2 = crit.createBuilder().isNull("anonymousGrading");

      crit.add(crit.or(c1, c2));
    }
    else if (anonymousFlag == 1)
    {
      crit.add(activityBuilder.equal("anonymousGrading", Boolean.TRUE));
    }
    // else (anonymousFlag==2), all of the items will be loaded, regardless of their anonymousGrading value

    if (bookVersionNumber > 0)
    {
      // A positive version number asks only for changes: with bookVersionNumber 120, only rows
      // whose version is greater than 120 match. Deleted items are kept so a caller can see that
      // they were removed.
      crit.add(activityBuilder.greaterThan("bookVersionNumber", new RowVersion(bookVersionNumber)));
    }
    else
    {
      // A version of 0 or less means a full load, so only live items are returned.
      crit.add(activityBuilder.equal("deleted", Boolean.FALSE));
    }

    // Called with true, only NON_CALCULATED items remain, which leaves out every calculated column
    // type.
    if (nonCalculatedItemOnly)
      crit.add(activityBuilder.equal("calculatedInd", GradableItem.CalculationType.NON_CALCULATED));

    // A non-null contentId narrows the result to items linked to that content.
    if (contentId != null)
      crit.add(activityBuilder.equal("courseContentId", contentId));
    OrderBy ob = q.getOrderBy();
    ob.add(ob.ascending("position"));
    // The custom row handler replaces the default mapping for this query, so the fields come from
    // GradableItemRowHandler.
    q.setRowHandler(new GradableItemRowHandler());
    return getDAOSupport().loadList(q);
  }

  /**
   * This method only return all ids of gradablable items per course.
   * Attention!!! Only include those which are not deleted and not anonymousGrading.
   * 
   * @param courseId
   * @return
   */
  public List<Id> loadCourseGradebookColumnIds(Id courseId)
  {
    // The SQL keeps the same deleted and anonymous filters that loadCourseGradebook applies with
    // anonymousFlag 0 and version 0, but reads only pk1.
    String sql = "select pk1 from gradebook_main where crsmain_pk1=? and deleted_ind='N' and (anonymous_grading_ind is null or anonymous_grading_ind='N') ";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseId);

    try
    {
      query.executeQuery();
      List<Id> listIds = new ArrayList<Id>();
      while (query.next())
      {

        // Each pk1 value is wrapped as a GradableItem id in the order the database returns it; no
        // ordering is requested.
        listIds.add(query.getId(1, GradableItem.DATA_TYPE));
      }

      return listIds;
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Loads non-deleted items of a course with only the ten columns needed for grade calculation.
   * All other fields of each returned item keep their default values, so the results must not be
   * saved back as complete items.
   */
  public List<GradableItem> loadCourseGradebookForCalculation(Id courseId) throws PersistenceRuntimeException
  {
    // Column order here fixes the indexes 1 to 10 used below; adding or moving a column means
    // renumbering those reads.
    String sql = "SELECT pk1, grading_term_pk1, gradebook_type_pk1, possible, weight, "
        + "      calculated_ind, scorable_ind, limited_attendance_ind, gradebook_translator_pk1, visible_ind "
        + "  FROM gradebook_main WHERE crsmain_pk1=? AND deleted_ind='N'";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseId);

    try
    {
      query.executeQuery();
      List<GradableItem> items = new ArrayList<GradableItem>();
      while (query.next())
      {
        GradableItem item = new GradableItem();
        item.setId(query.getId(1, GradableItem.DATA_TYPE));
        item.setGradingPeriodId(query.getId(2, GradingPeriod.DATA_TYPE));
        item.setCategoryId(query.getId(3, GradebookType.DATA_TYPE));
        item.setPoints(query.getDouble(4));
        item.setWeight(query.getFloat(5));
        item.setCalculatedInd(GradableItem.CalculationType.fromEnumString(query.getString(6)));
        // A NULL scorable_ind is taken as scorable, so only an explicit 'N' marks an item as not
        // scorable.
        Boolean scorable = query.getYesNo(7);
        item.setScorable(scorable == null ? true : scorable.booleanValue());
        item.setLimitedAttendance(query.getYesNo(8));
        item.setGradingSchemaId(query.getId(9, GradingSchema.DATA_TYPE));
        item.setVisibleToStudents(query.getYesNo(10));

        items.add(item);
      }

      return items;
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Inner-joins the gradebook settings row whose publicItemId equals the item id, limited to the
   * given course, and returns that single item flagged as external with the settings' publicForced
   * value. When no row matches, the KeyNotFoundException from the load is passed to the caller.
   */
  public GradableItem loadExternalGradeItem(Id courseId) throws KeyNotFoundException
  {

    // The settings map is narrowed to the publicForced property, the only settings value that
    // addResult reads.
    DbObjectMap mapGradebookSettings = new FilteredDbObjectMap(AnnotationMappingFactory
        .getMap(GradebookSettings.class), new String[] { "publicForced" });

    // addResult is overridden because each joined result arrives as a list of the item and its
    // settings; it folds the settings into the item before passing only the item on.
    SimpleJoinQuery query = new SimpleJoinQuery(this.getMap(), GradableItemDAO.GRADEBOOK_MAIN) {
      @Override
      protected void addResult(Object result)
      {
        @SuppressWarnings("unchecked")
        List<Object> objects = (List<Object>) result;
        // Index 0 is the main gradebook_main map and index 1 is the joined settings map, in the
        // order the query was built.
        GradableItem item = (GradableItem) objects.get(0);
        GradebookSettings settings = (GradebookSettings) objects.get(1);
        // Copies the course-level publicForced setting onto the item and marks it as the external
        // grade.
        item.setIsPublicForced(settings.isPublicForced());
        item.setIsExternalGrade(true);
        super.addResult(item);
      }
    };
    // Joins on settings.publicItemId = item.id; the final true argument is passed to addJoin
    // unchanged.
    SimpleJoinQuery.Join j = query.addJoin(SimpleJoinQuery.JoinType.Inner, mapGradebookSettings, GRADEBOOK_SETTINGS,
        "publicItemId", "id", true);

    Criteria joinCriteria = j.getCriteria();
    CriterionBuilder m = joinCriteria.createBuilder(GRADEBOOK_SETTINGS);
    // The course filter sits on the join's criteria and is built under the settings alias, so it
    // tests the settings row's courseId.
    joinCriteria.add(m.equal("courseId", courseId));

    return getDAOSupport().load(query);
  }

  /**
   * Load all gradable items under a category
   * 
   * @param gradebookTypeId
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<GradableItem> loadCategoryItems(Id gradebookTypeId) throws PersistenceRuntimeException
  {

    // Returns every item in the category ordered by position; there is no deleted filter, so
    // soft-deleted items are returned as well.
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GradableItemDAO.GRADEBOOK_MAIN);

    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("categoryId", gradebookTypeId));
    OrderBy ob = q.getOrderBy();
    ob.add(ob.ascending("position"));
    return getDAOSupport().loadList(q);
  }

  /**
   * Loads the items of a grading period ordered by position, leaving out total and weighted-total
   * columns. bookVersionNumber works as in loadCourseGradebook: positive returns newer versions
   * including deleted rows, otherwise only live rows.
   */
  public List<GradableItem> getGrdableItemByGradingPeriod(Id gradingPeriodId, long bookVersionNumber)
      throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GradableItemDAO.GRADEBOOK_MAIN);

    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("gradingPeriodId", gradingPeriodId));

    if (bookVersionNumber > 0)
    {
      crit.add(activityBuilder.greaterThan("bookVersionNumber", new RowVersion(bookVersionNumber)));
    }
    else
    {
      crit.add(activityBuilder.equal("deleted", Boolean.FALSE));
    }
    
    // The two notEqual criteria are combined with AND, so an item is kept only when it is neither
    // WEIGHTED_TOTAL nor TOTAL.
    Criterion weigthedGrade = activityBuilder.notEqual("calculatedInd", GradableItem.CalculationType.WEIGHTED_TOTAL);
    Criterion totalGrade = activityBuilder.notEqual("calculatedInd", GradableItem.CalculationType.TOTAL);
    Criterion notIncludeGrade = activityBuilder.and(weigthedGrade, totalGrade);
    crit.add(notIncludeGrade);
    
    OrderBy ob = q.getOrderBy();
    ob.add(ob.ascending("position"));

    return getDAOSupport().loadList(q);
  }

  /**
   * Runs a named external query with the course id and returns the integer in the first column of
   * its first row. A PersistenceException is rethrown as PersistenceRuntimeException.
   */
  public int getMaxPosition(Id courseId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.get_max_item_position");
    // The handler reads at most one row, so the results list holds zero or one Integer.
    query.setResultHandler(new ResultHandler() {
      @Override
      public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException
      {
        List<Object> results = new ArrayList<Object>();
        if (rst.next()) results.add(rst.getInt(1));
        return results;
      }
    });
    query.setValue("course_id", courseId);

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    List<?> results = query.getResults();
    // An empty result ends in NullPointerException rather than a default value, so callers get no
    // silent fallback position.
    if (results.isEmpty()) throw new NullPointerException("no book version for " + courseId);

    return (Integer) results.get(0);
  }

  /**
   * Moves an item in one statement: position, grading period, category and both visibility flags
   * are written together for the given id.
   */
  public void updateLayout(Id itemId, Id gradingPeriodId, int position, Id categoryId, boolean visibleInBook,
      boolean visibleInAllGradingPeriods)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_LAYOUT);

    query.setInt(1, position);

    // A null grading period or category is written as SQL NULL rather than bound as an id.
    if (null == gradingPeriodId)
    {
      query.setNull(2, Types.INTEGER);
    }
    else
    {
      query.setId(2, gradingPeriodId);
    }

    if (null == categoryId)
    {
      query.setNull(3, Types.INTEGER);
    }
    else
    {
      query.setId(3, categoryId);
    }

    // Booleans are stored as the strings "Y" and "N", as in the other indicator updates in this
    // class.
    query.setString(4, visibleInBook ? "Y" : "N");
    query.setString(5, visibleInAllGradingPeriods ? "Y" : "N");
    query.setId(6, itemId);

    // The number of rows changed is not checked, so an unknown id simply updates nothing.
    query.executeUpdate();
  }

  /**
   * Get the maximun version of all gradable items under a course*
   * 
   * @param courseId
   * @return
   */
  public RowVersion getMaxItemVersion(Id courseId)
  {
    // Reads the highest version among all of a course's items, deleted ones included, because the
    // WHERE clause filters only on the course.
    JdbcQueryHelper max = new JdbcQueryHelper("SELECT max(i.version) from gradebook_main i where i.crsmain_pk1 = ?");
    max.setId(1, courseId);

    try
    {
      max.executeQuery();

      // max always returns one row
      if (max.next())
      {
        // An aggregate without GROUP BY returns one row even for a course with no items, so this
        // branch is the one normally taken.
        return max.getRowVersion(1);
      }
      else
      // default
      {

        // Fallback version 0 when no row is returned at all.
        return new RowVersion(0L);

      }
    }
    finally
    {
      max.close();
    }
  }

  /**
   * Removes alias rows in the custom view and formula tables that refer to the item. Each
   * statement runs separately, so if the second delete fails the first one's effect remains.
   */
  public void preDeleteItem(Id id) throws PersistenceRuntimeException
  {
    JdbcQueryHelper query = new JdbcQueryHelper(GradableItemDAO.DELETE_CUSTOM_VIEW_ALIAS);
    query.setId(1, id);
    query.executeUpdate();

    // The helper is rebuilt for the second statement instead of being reused with new SQL.
    query = new JdbcQueryHelper(GradableItemDAO.DELETE_FORMULA_ALIAS);
    query.setId(1, id);
    query.executeUpdate();
  }

  /**
   * Issues a grade update that sets gradebook_main_pk1 to its own value, changing no data, for the
   * item's grade rows. The subquery matches only when the stored aggregation_model differs from
   * the one on g, so this must run before the new model is saved, or it updates nothing.
   */
  public void updateGradeVersionOnAggregationModelChange(GradableItem g)
  {
    // Items without an id, or with the UNSET_ID constant, have no grade rows yet, so the update is
    // skipped.
    if (g.getId() == null || g.getId() == Id.UNSET_ID)
      return;

    String sql = "update gradebook_grade set gradebook_main_pk1 = gradebook_main_pk1 where gradebook_main_pk1 in ( "
        + "select pk1 from gradebook_main " + "where pk1=? and aggregation_model <> ?)";

    JdbcQueryHelper update = new JdbcQueryHelper(sql);
    update.setId(1, g.getId());
    // The model's database value is parsed as an int to compare with the numeric column; a
    // non-numeric value would throw NumberFormatException before any SQL runs.
    update.setInt(2, Integer.parseInt(g.getAggregationModel().getDbValue()));
    update.executeUpdate();
  }

  /**
   * Physically deletes a course's rows that are flagged deleted, which clears out items left by
   * the soft delete in deleteById.
   */
  public void removeSoftDeletedItems(Id courseId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getMap());
    query.addWhere("courseId", courseId);
    query.addWhere("deleted", true);
    getDAOSupport().delete(query);
  }

  /**
   * Returns the single non-deleted item linked to the content, or null when none is found; a
   * missing row surfaces as KeyNotFoundException and is turned into null.
   */
  public GradableItem loadByContentId(Id contentId) throws PersistenceRuntimeException
  {
    try
    {
      return getDAOSupport().load(getLoadByContentIdQuery(contentId));
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Same query as loadByContentId but returns every match, which is an empty list rather than null
   * when nothing matches.
   */
  public List<GradableItem> getGradableItemsByContentId(Id contentId) throws PersistenceRuntimeException
  {
    return getDAOSupport().loadList(getLoadByContentIdQuery(contentId));
  }

  /**
   * Shared criteria for both content lookups: items linked to the content id that are not flagged
   * deleted.
   */
  private SimpleSelectQuery getLoadByContentIdQuery(Id contentId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseContentId", contentId));
    c.add(cb.notEqual("deleted", true));
    return q;
  }

  /**
   * Unlike the mapped content lookups, this SQL has no deleted filter, so a soft-deleted item's id
   * can be returned. Only the first row is read.
   */
  public Id getIdFromContentId(Id contentId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select pk1 from gradebook_main where course_contents_pk1 = ?");
    query.setId(1, contentId);

    try
    {
      query.executeQuery();

      // When no row matches, null is returned; the finally block still closes the query.
      if (!query.next())
      {
        return null;
      }

      return query.getId(1, GradableItem.DATA_TYPE);
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Reverse of getIdFromContentId: returns the content id stored on the item, or null when the
   * item id has no row. A row whose course_contents_pk1 is NULL is handed to getId as is.
   */
  public Id getContentId(Id gradableItemId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(
        "select course_contents_pk1 from gradebook_main where pk1 = ?");
    query.setId(1, gradableItemId);

    try
    {
      query.executeQuery();

      if (!query.next())
      {
        return null;
      }

      return query.getId(1, Content.DATA_TYPE);
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Joins course_content_group to the item through the shared content id, so the gradable item is
   * found from a group assignment row; returns the first match or null.
   */
  public Id getIdFromGroupAssignmentId(Id groupAssignmentId)
  {
    String msg = "select gm.pk1 from gradebook_main gm " + "join course_content_group ccg "
        + "on ccg.course_contents_pk1 = gm.course_contents_pk1 " + "where ccg.pk1 = ?";

    JdbcQueryHelper query = new JdbcQueryHelper(msg);
    query.setId(1, groupAssignmentId);

    try
    {
      query.executeQuery();

      if (!query.next())
      {
        return null;
      }

      return query.getId(1, GradableItem.DATA_TYPE);
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Returns non-deleted course items whose visibleToStudents equals the flag exactly. Passing
   * false yields only hidden items, not all items. Columns without a due date, or with a linked
   * content item, can be left out with the other two flags.
   */
  public List<GradableItem> getGradableItemByCourse(Id courseId, boolean visibleToStudent, boolean onlyWithDueDate,
      boolean onlyManualColumns)
  {
    if (courseId == null || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);

    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    query.addWhere("courseId", courseId);
    query.addWhere("visibleToStudents", visibleToStudent);

    // When onlyWithDueDate is true, items with a NULL due date are excluded.
    if (onlyWithDueDate)
      query.addNotNullWhere("due_date");

    // A null courseContentId marks a column not linked to content, which is what onlyManualColumns
    // keeps.
    if (onlyManualColumns)
      query.addNullWhere("courseContentId");

    query.addWhere("deleted", false);

    return getDAOSupport().loadList(query);
  }

  /**
   * Compare-and-set on limited_attendance_ind: the row changes only when it currently holds the
   * opposite value. For example, with flag true only a row holding 'N' is updated, so true is
   * returned only when the value actually changed.
   */
  public boolean setLimitedAttendance(Id gradableItemId, boolean flag)
  {
    String sql = "update gradebook_main set limited_attendance_ind = ? where pk1 = ? and limited_attendance_ind = ?";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setYesNo(1, flag);
    query.setId(2, gradableItemId);
    query.setYesNo(3, !flag);

    // A second call with the same flag matches no row and returns false.
    return query.executeUpdate() > 0;
  }

  /**
   * Sets linkId on the single item with the given id through a mapped update, leaving every other
   * column alone.
   */
  public void updateLinkIdById(Id itemId, String linkId) throws PersistenceRuntimeException
  {
    GenericUpdateQuery query = new GenericUpdateQuery(getMap());
    query.set("linkId", linkId);

    Criteria crit = query.getCriteria();
    crit.add(crit.equal("id", itemId));

    getDAOSupport().execute(query);
  }

  /**
   * Renames a link reference for every item in the course that holds the old value, not just one
   * item.
   */
  public void updateLinkIdByCourseIdAndLinkId(Id courseId, String originallinkId, String newLinkId)
      throws PersistenceRuntimeException
  {
    String updateQueryStr = "update gradebook_main set linkrefid = ? where linkrefid = ? and crsmain_pk1 = ?";

    JdbcQueryHelper query = new JdbcQueryHelper(updateQueryStr);
    query.setString(1, newLinkId);
    query.setString(2, originallinkId);
    query.setId(3, courseId);
    query.executeUpdate();
  }

  /**
   * Loads all items whose id is in the array, in a single IN query, deleted ones included.
   */
  public List<GradableItem> loadByIds(Id[] gradableItemIds) throws PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), GRADEBOOK_MAIN);
    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder(GRADEBOOK_MAIN);
    // The cast to Object[] passes the ids as the varargs array itself rather than as one element.
    criteria.add(builder.in("id", (Object[]) gradableItemIds));

    return getDAOSupport().loadList(query);
  }

  /**
   * Load GradableItem by batch uid
   * 
   * @param batchUid
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceRuntimeException
   */
  public GradableItem loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // The isNotNull criterion is added alongside the equality, so a row whose batchUid is NULL
    // never matches; a missing match surfaces as KeyNotFoundException from load.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = query.getCriteria();
    c.add(c.isNotNull("batchUid"));
    c.add(c.equal("batchUid", batchUid));

    return getDAOSupport().load(query);
  }

  /**
   * Writes only visible_in_book_ind through UpdateVisibleInBookQuery, run through the DAO support.
   */
  public void updateVisibleInBook(Id gradableItemId, boolean visibleInBook) throws PersistenceRuntimeException
  {
    UpdateVisibleInBookQuery query = new UpdateVisibleInBookQuery(gradableItemId, visibleInBook);
    getDAOSupport().execute(query);
  }

  /**
   * Reads hide_attempt_ind for one item; a missing row returns false.
   */
  public boolean isAttemptHiddenToInstructors(Id gradableItemId)
  {
    StringBuilder sql = new StringBuilder();
    sql.append("select hide_attempt_ind from gradebook_main where pk1 = ?");

    JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    query.setId(1, gradableItemId);

    try
    {
      query.executeQuery();

      if (!query.next())
      {
        return false;
      }

      // The Y/N value read here is returned as a primitive boolean.
      return query.getYesNo(1);
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Selects only the ids of the course's items that have hideAttempt set. The map is filtered to
   * the id property, so the loaded items carry nothing else. Deleted items are not filtered out.
   */
  public List<Id> getHideAttemptGradableItemByCourse(Id courseId)
  {
    // Filtering the map to "id" means only the pk1 column is mapped for this query.
    DbObjectMap hiddenAttemptByCourseMap = new FilteredDbObjectMap(getMap(), new String[] { "id" });

    if (!Id.isValid(courseId))
      throw new IllegalArgumentException("courseId=" + courseId);

    SimpleSelectQuery q = new SimpleSelectQuery(hiddenAttemptByCourseMap);
    q.addWhere("courseId", courseId);
    q.addWhere("hideAttempt", true);

    List<GradableItem> result = getDAOSupport().loadList(q);

    // Copies out the ids so callers get a plain list of Id in the order the database returned.
    List<Id> resultId = new ArrayList<Id>();
    for (GradableItem gradableItem : result)
    {
      resultId.add(gradableItem.getId());
    }

    return resultId;
  }

  /**
   * Clears external references for one item by appending a pk1 condition to the shared update.
   */
  public void clearExternalReferences(Id gradableItemId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(
        GradableItemDAO.CLEAR_EXTERNAL_REF_QUERY + "WHERE pk1=?");
    query.setId(1, gradableItemId);
    query.executeUpdate();
  }

  /**
   * Clears external references on every item in the course that carries this link reference id.
   */
  public void clearExternalReferences(Id courseId, String linkrefid)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(
        GradableItemDAO.CLEAR_EXTERNAL_REF_QUERY + "WHERE crsmain_pk1=? and linkrefid=?");
    query.setId(1, courseId);
    query.setString(2, linkrefid);
    query.executeUpdate();
  }

  /**
   * Writes visible_in_book_ind for one item using the shared UPDATE_VISIBLE_IN_BOOK statement.
   */
  private static class UpdateVisibleInBookQuery extends ModificationQuery
  {

    private final Id _gradableItemId;
    private final boolean _visibleInBook;

    public UpdateVisibleInBookQuery(Id gradableItemId, boolean visibleInBook)
    {
      _gradableItemId = gradableItemId;
      _visibleInBook = visibleInBook;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(GradableItemDAO.UPDATE_VISIBLE_IN_BOOK);
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      String sql = getSql();
      PreparedStatement stmt = con.prepareStatement(sql);

      // true is stored as "Y" and false as "N", bound before the item id to match the SQL.
      stmt.setString(1, _visibleInBook ? "Y" : "N");
      Bb5Util.setId(stmt, 2, _gradableItemId);
      return stmt;
    }

  }
  
  /**
   * Sets the student-visibility flag of one item through UpdateVisibleToStudentsQuery.
   */
  public void setColumnStudentVisibility(Id gradableItemId, boolean visible)
    throws PersistenceRuntimeException
  {
    UpdateVisibleToStudentsQuery query = new UpdateVisibleToStudentsQuery(
        gradableItemId, visible);
    getDAOSupport().execute(query);
  }

  /**
   * Same shape as UpdateVisibleInBookQuery, but it writes visible_ind from UPDATE_VISIBLE_INDEX.
   */
  private static class UpdateVisibleToStudentsQuery extends ModificationQuery
  {
    
    private final Id _gradableItemId;
    private final boolean _visible;

    public UpdateVisibleToStudentsQuery(Id gradableItemId, boolean visible)
    {
      _gradableItemId = gradableItemId;
      _visible = visible;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(GradableItemDAO.UPDATE_VISIBLE_INDEX);
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      String sql = getSql();
      PreparedStatement stmt = con.prepareStatement(sql);
      
      // The flag becomes "Y" or "N" in the first placeholder and the item id fills the second.
      stmt.setString(1, _visible ? "Y" : "N");
      Bb5Util.setId(stmt, 2, _gradableItemId);
      return stmt;
    }
  }

  /**
   * Lists every item the named query reports as ready for anonymous release at the current time,
   * with no item filter.
   */
  public List<Id> getAnonymousReleasable()
  {
    return getAnonymousReleasable(null);
  }

  /**
   * True when the filtered query returns at least one id, meaning this item is ready for release
   * now; null or empty gives false.
   */
  public boolean readyForAnonymousRelease(Id itemId)
  {
    List<Id> ids = getAnonymousReleasable(itemId);
    return null != ids && ids.size() > 0;
  }

  /**
   * Runs the named releasable-items query with the current time as "now". A valid item id also
   * sets the checkParticularItem variable and binds itemId; an invalid or null id leaves both
   * unset, so all items are checked.
   */
  private List<Id> getAnonymousReleasable(Id itemId)
  {
    String queryName = "gradebook2/gradebook/gradebook.get_anonymous_releasable_items";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
    // The timestamp is taken when the query is built, so the release check uses that moment, down
    // to the millisecond.
    query.setValue("now", new Timestamp(Calendar.getInstance().getTime().getTime()));

    if (Id.isValid(itemId))
    {
      query.setVariable("checkParticularItem", true);
      query.setValue("itemId", itemId);
    }

    // Turns each result row into a GradableItem id.
    return ExternalQueryPatterns.getIdList(query, GradableItem.DATA_TYPE);
  }

  /**
   * Check to see whether the gradable item is enabled for delegated grading
   * 
   * @param gradableItemId
   * @return
   */
  public boolean isDelegatedGradingEnabled(Id gradableItemId)
  {
    // Reads delegated_grading_ind directly; a missing item returns the default FALSE.
    String sql = "select delegated_grading_ind from gradebook_main where pk1=?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);
    return query.getFirstYesNo(Boolean.FALSE);
  }

  /**
   * Return the number of groups assigned to the gradable item.
   * 
   * @param gradableItemId
   * @return Number of groups assigned to this item or -1 if no row was returned
   * @throws PersistenceRuntimeException
   */
  public int getNumberOfGroupsAssignedToItem(Id gradableItemId)
      throws PersistenceRuntimeException
  {
    // Counts distinct groups linked through the item's content id, so a group attached twice
    // counts once.
    String sql = "select count(distinct ccg.groups_pk1) from course_content_group ccg "
        + "JOIN gradebook_main g on ccg.course_contents_pk1 = g.course_contents_pk1 "
        + "where g.pk1 = ?";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);

    try
    {
      query.executeQuery();

      // A count query normally returns exactly one row, so -1 appears only if no row comes back at
      // all.
      if (!query.next())
      {
        return -1;
      }

      return query.getInt(1);
    }
    finally
    {
      query.close();
    }
  }

  /**
   * An empty list will return FALSE.
   * 
   * @param columnIds
   * @return
   */
  public boolean hasCalculatedColumn(List<Id> columnIds)
  {
    // A minimal map with only the pk1 output mapping exists so that QueryUtil can generate the IN
    // clause over pk1 for the given ids.
    DbBbObjectMap gradeDbMap = new DbBbObjectMap(GradableItem.class, "gradebook_main");
    gradeDbMap.addMapping(new IdMapping("pk1", GradableItem.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT,
        false));
    // The generated criteria SQL is appended after the calculated_ind test; its placeholders are
    // bound by the loop that follows, one for each id.
    Criteria columnCriteria = QueryUtil.createInCriteria(gradeDbMap, null, "pk1", columnIds);

    // Any calculated_ind other than 'N' counts as calculated.
    StringBuilder sql = new StringBuilder(
        "select count(pk1) from gradebook_main where calculated_ind <> 'N' and ");
    sql.append(columnCriteria.generateSql());
    JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    // Placeholders start at 1; with three ids they are bound as 1, 2 and 3, and i ends at 4.
    int i = 1;
    for (Id id : columnIds)
    {
      query.setId(i++, id);
    }
    // If i is still 1 the list was empty, so false is returned without running the query.
    if (i == 1)
      return false;

    try
    {
      query.executeQuery();

      if (!query.next())
      {
        return false;
      }

      // True when at least one of the listed columns is calculated.
      return query.getInt(1) > 0;
    }
    finally
    {
      query.close();
    }
  }  
  
  /**
   * Returns the number of users with no attempt for a column
   *
   * @param columnId
   * @return number of users with no attempt for a column
   */
  public int getNumNonSubmitters(Id columnId)
  {
    // Runs a named query with the column id and returns the integer in the first column of the
    // first row.
    TypedExternalSelectQuery<Integer> query = Queries
        .createSelect("gradebook2/gradebook/gradebook.get_num_nonsubmitters");
    query.setValue("columnId", columnId);
    query.setResultHandler(new ResultHandler() {
      @Override
      public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException
      {
        List<Object> results = new ArrayList<Object>();
        if (rst.next()) results.add(rst.getInt(1));
        return results;
      }
    });
    // The handler returns a list of at most one Integer, which getSingleResult then returns.
    return query.getSingleResult();
  }

  /**
   * Returns the list of users with no attempt for a column
   *
   * @param columnId
   * @return List of users with no attempt for a column
   */
  public List<User> getNonSubmitters(Id columnId)
  {
    // Runs a named query with the column id and maps each returned row to a User.
    TypedExternalSelectQuery<User> query = Queries.createSelect(
        "gradebook2/gradebook/gradebook.get_nonsubmitters");
    query.setValue("columnId", columnId);
    // The user map is added so that rows are built as User objects rather than as gradable items.
    query.addMap(UserDbMap.MAP);
    return query.getListResult();
  }
}
