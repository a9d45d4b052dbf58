package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DataListSelectQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradebookPrivateDocumentStoreUtil;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.security.CourseRole;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * This class implements the data API required to manage the GradeHistoryEntry entities used in the gradebook.
 *
 */
public final class GradeHistoryDAO extends SimpleDAO<GradeHistoryEntry>
{
  private static final String GET_LOG_HISTORY_WITH_ITEM_TITLE_QUERY = "gradebook2/gradebook_db_specific/gradebook.get_log_history_with_item_title";
  private static final String GET_LOG_HISTORY_WITH_ITEM_TITLE_QUERY_NO_CAP = "gradebook2/gradebook/gradebook.get_log_history_with_item_title_no_cap";
  private static final String GET_NUM_LOG_HISTORY = "gradebook2/gradebook/gradebook.get_num_log_history_by_course";
  /**
   * Constructs a GradeHistoryDAO.
   */
  private GradeHistoryDAO()
  {
    super(GradeHistoryEntry.class);
  }

  /**
   * Gets an instance of the GradeHistoryDAO.
   *
   * @return a GradeHistoryDAO instance
   */
  public static GradeHistoryDAO get()
  {
    // A new instance is built on every call. It holds no state beyond its DAO support.
    return new GradeHistoryDAO();
  }
  
  /**
   * Returns null when no context is bound to the current thread.
   */
  private String getIPAddress()
  {
    String ipAddress = null;
    
    Context ctx = ContextManagerFactory.getInstance().getContext();
    
    if (ctx != null)
    {
      ipAddress = ctx.getIPAddress();
    }
    
    return ipAddress;
  }
  
  private Id getModifierId()
  { 
    Id modifierId = null;
        
    Context ctx = ContextManagerFactory.getInstance().getContext();
    
    if (ctx != null)
    {
      modifierId = ctx.getUserId();
    }
    
    return modifierId;
  }

  protected final DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  public GradeHistoryEntry getLastModifiedEntryForStudentFeedback(Id itemId, Id userId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();

    c.add(c.equal("gradableItemId", itemId));
    c.add(c.equal("userId", userId));
    c.add(c.isNotNull("forStudentComment"));
    // Entries made in the Student role are excluded, so a student's own change never counts as the
    // last feedback.
    c.add(c.notEqual("modifierRole", CourseRole.Ident.Student.getIdentifier()));
    
    OrderBy ob = q.getOrderBy();
    ob.add(ob.descending("dateLogged"));
    
    // Only the newest row is wanted. Together with the descending dateLogged order, this returns
    // the latest feedback left by someone who is not a student, or null if there is none.
    q.setMaxRows(1); // only return the most recent one
    
    List<GradeHistoryEntry> entries = getDAOSupport().loadList(q);
    
    if (entries.size() > 0)
    {
      return entries.get(0);
    }
    
    return null;
  }
  
  public GradeHistoryEntry getLastModifiedEntryForStudentAttemptFeedback(Id attemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();

    c.add(c.equal("attemptId", attemptId));
    c.add(c.isNotNull("forStudentComment"));
    c.add(c.notEqual("modifierRole", CourseRole.Ident.Student.getIdentifier()));

    OrderBy ob = q.getOrderBy();
    ob.add(ob.descending("dateLogged"));

    q.setMaxRows(1); // only return the most recent one

    List<GradeHistoryEntry> entries = getDAOSupport().loadList(q);

    if (entries.size() > 0)
    {
      return entries.get(0);
    }

    return null;
  }

  /**
   * This method retrieves a list of grade history entries for a given users grade on a given gradable item.
   *
   * @param itemId The id of the gradable item that the grades were assigned to.
   * @param userId The id of the user the grades are assigned to.
   * @return The grade history entries
   */
  public List<GradeHistoryEntry> getGradeHistory(Id itemId, Id userId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();

    c.add(c.equal("gradableItemId", itemId));
    c.add(c.equal("userId", userId));

    OrderBy ob = q.getOrderBy();
    ob.add(ob.descending("dateLogged"));

    return getDAOSupport().loadList(q);
  }

  public List<GradeHistoryEntry> getGradeHistoryByGradeDetail(GradeDetail gradeDetail)
  {

    // A null detail returns null rather than an empty list.
    if (null == gradeDetail)
    {
      return null;
    }

    // The log is joined to course membership on user id. This lets the course-user id in the
    // GradeDetail select the history, and it drops entries for users without that membership row.
    SimpleJoinQuery q = new SimpleJoinQuery(getMap(), "log");
    q.setSingleObject(true);

    // join the course membership on its user id to match the entry's user
    q.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cm", "UserId", "userId", false);

    Criteria c = q.getCriteria();
    
    c.add(c.createBuilder("log").equal("gradableItemId", gradeDetail.getGradableItemId()));
    c.add(c.createBuilder("cm").equal("id", gradeDetail.getCourseUserId()));

    OrderBy ob = q.getOrderBy();
    ob.add(ob.descending("dateLogged"));

    return getDAOSupport().loadList(q);
  }

  @SuppressWarnings("nls")
  public Calendar getLatestGradeHistory(Id itemId, Id userId)
  {
    // The query returns one row even when no history matches, with a null max. In that case
    // getCalendar yields whatever the helper maps a NULL to, not the else branch.
    String queryStr = "select max(date_logged) from gradebook_log where gradebook_main_pk1=?" +
                                                      "and user_pk1=?";
    
    JdbcQueryHelper query = new JdbcQueryHelper(queryStr);
    try
    {
      query.setId(1,  itemId);
      query.setId(2,  userId);
      query.executeQuery();
      if(query.next())
      {
        return query.getCalendar(1);
      }
      else
      {
        return null;
      }
    }
    finally
    {
      query.close();
    }
 
  }
  
  public List<GradeHistoryEntry> getGradeHistoryEntryByCourse(Id courseId)
  {
    // The course id must be set. Entries whose items are flagged deleted are excluded by the join
    // criteria below.
    if (courseId == null || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);

    SimpleJoinQuery q = new SimpleJoinQuery(getMap(), "l");
    q.setSingleObject(true);

    Criteria c = q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "m", "id", "gradableItemId", false).getCriteria();    
    CriterionBuilder cb = c.createBuilder("m");
    
    c.add(cb.equal("courseId", courseId));
    c.add(cb.equal("deleted", Boolean.valueOf(false)));

    return getDAOSupport().loadList(q);
  }
  
  public DataList<GradeHistoryEntry> getFlyWeightGradeHistoryEntryByCourse(Id courseId, Connection con)
  {
  	// The caller owns the connection and keeps it open. The query is run on it and is not closed
  	// here.
  	if(!Id.isValid(courseId))
  	{
  		throw new IllegalArgumentException("courseId=" + courseId);
  	}
  	assert con != null;
  	GradeHistoryEntryByCourseQuery query = new GradeHistoryEntryByCourseQuery(courseId);
  	try
  	{
  		query.run(con);
  		return query.getResults();
  	}
  	catch(PersistenceException e)
  	{
  		throw new PersistenceRuntimeException(e);
  	}
  }
  
  public GradeHistoryEntry getGradeHistoryEntryById(Id entryId) throws KeyNotFoundException
  {
    return getDAOSupport().loadById(entryId);
  }
  
  /**
   * This is a DataList query used for FlyWeight result set handling.  The query gets
   * the GradeHistoryEntries for a given course, without respect to visibility for any
   * user.  
   *
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static class GradeHistoryEntryByCourseQuery extends DataListSelectQuery<GradeHistoryEntry> 
  {
  	private final static String GRADEHISTORY_TABLE_ALIAS = "l";
  	
  	private Id _courseId = Id.UNSET_ID;
  	@SuppressWarnings("rawtypes")
		public GradeHistoryEntryByCourseQuery(Id courseId)
  	{
  		super(new DbBbObjectMapUnmarshaller(GradeHistoryDAO.get().getMap(), GRADEHISTORY_TABLE_ALIAS));
  		_courseId = courseId;	
  	}

  	protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  	{
  		StringBuilder sql = new StringBuilder();
  		sql.append("SELECT ");
  		sql.append(GradeHistoryDAO.get().getMap().getSelectColumnListSql(GRADEHISTORY_TABLE_ALIAS));
  		sql.append(" FROM  ");
  		sql.append(GradeHistoryDAO.get().getMap().getTableName());
  		sql.append(" ");
  		sql.append(GRADEHISTORY_TABLE_ALIAS);
  		sql.append(" INNER JOIN gradebook_main m");
  		sql.append(" on (m.pk1=");
  		sql.append(GRADEHISTORY_TABLE_ALIAS);
  		sql.append(".gradebook_main_pk1 AND m.crsmain_pk1=  ?  AND m.deleted_ind=  ?  )");
  		
  		// A scroll-insensitive, read-only cursor is requested because the DataList reads the
  		// result set as a flyweight rather than loading every row up front.
  		PreparedStatement stmt = con.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
  		Bb5Util.setId(stmt, 1, _courseId);
  		// The second parameter is false, which limits the join to gradebook items that are not
  		// marked deleted.
  		DbUtil.setBoolean(stmt, 2, false);
  		return stmt;
  	}
  }
  /**
   * This method retrieves a list of all grade history entries for a given course.
   *
   * @param courseId The id of the course the gradable items belong to.
   * @return The grade history entries
   */
  @Deprecated
  public List<GradeHistoryEntry> getCourseGradeHistory(Id courseId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getMap(), "a");
    Criteria c = q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "g", "id", "gradableItemId", false).getCriteria();

    c.add(c.createBuilder("g").equal("courseId", courseId));
    q.setSingleObject(true);

    return getDAOSupport().loadList(q);
  }


  /**
   * This method retrieves a list of grade history entries for a given course since a
   * given date.  The request may optionally supply a gradableItemId to scope the list
   * on a single item.
   *
   * @param courseId The id of the course to request the list for.
   * @param gradableItemId The id of an optional item to scope to, may be null
   * @param since The date in which this query is to be scoped to.
   * @return The grade history entries
   */
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUserSince(Id courseId, Id gradableItemId, Calendar since) throws PersistenceRuntimeException
  {
    return getCourseGradeHistoryViewableByCurrentUserSince(courseId, gradableItemId, since, null);
  }

  /**
   * This method retrieves a list of grade history entries for a given course matching the search parameters
   * specified in the search. 
   *
   * @param ghSearch A search object, used for all of the search parameters.
   * @return The grade history entries
   */
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUserSinceBySearch(GradeHistorySearch ghSearch) throws PersistenceRuntimeException
  {
    return getDAOSupport().loadList(ghSearch.getQuery());
  }
  
  /**
   * Callback used to process grade history entries as they are loaded.
   */
  public static interface HistoryEntryHandler 
  {
    /**
     * Called for each entry as it is loaded.
     * @param e the GradeHistoryEntry
     */
    void processGradeHistoryEntry(GradeHistoryEntry e);
  }
  
  /**
   * This method retrieves a list of grade history entries for a given course since a
   * given date.  The request may optionally supply a gradableItemId to scope the list
   * on a single item.
   *
   * @param courseId The id of the course to request the list for.
   * @param gradableItemId The id of an optional item to scope to, may be null
   * @param since The date in which this query is to be scoped to.
   * @param handler The handler use to process results as they're loaded.
   */ 
  public void processCourseGradeViewableByCurrentUserHistorySince(Id courseId, Id gradableItemId, Calendar since, HistoryEntryHandler handler)
  {
    getCourseGradeHistoryViewableByCurrentUserSince(courseId, gradableItemId, since, handler);
  }

  /**
   * This method retrieves a list of grade history entries for a given course since a
   * given date.  The request may optionally supply a gradableItemId to scope the list
   * on a single item.
   *
   * @param courseId The id of the course to request the list for.
   * @param gradableItemId The id of an optional item to scope to, may be null
   * @param since The date in which this query is to be scoped to.
   * @param itemHandler An optional handler that receives each entry instead of the returned list, may be null
   * @return The grade history entries
   */
  private List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUserSince(Id courseId, Id gradableItemId, Calendar since, final HistoryEntryHandler itemHandler) throws PersistenceRuntimeException
  {
    // When a handler is given, the uncapped query variant is loaded, so every matching row reaches
    // the handler. Without a handler, the database-specific query is used and the rows are
    // returned as a list.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(itemHandler==null ? GET_LOG_HISTORY_WITH_ITEM_TITLE_QUERY : GET_LOG_HISTORY_WITH_ITEM_TITLE_QUERY_NO_CAP,
                                                                                                                           getMap());
    query.setValue("course_id", courseId);
    // A null since throws a NullPointerException here. The date is required even though
    // gradableItemId is optional.
    query.setValue("since_date", new Timestamp(since.getTime().getTime()));
    // The forSingleItem flag tells the external query whether to apply the item_id filter. Because
    // of this, item_id may be bound as null.
    query.setVariable("forSingleItem", null != gradableItemId);
    query.setValue("item_id", gradableItemId);
    addGradeHistoryFilteringForCurrentUser(query);
    final RowHandler handler = new RowHandler() {
      public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
      {
        GradeHistoryEntry e = (GradeHistoryEntry)((ExternalSelectQuery)query).getUnmarshaller().unmarshall();
        e.setItemTitle(DbUtil.getString(rst, "item_title"));
        e.setItemDisplayTitle(DbUtil.getString(rst, "item_display_title", ""));
        e.setGradeIdAsLong(DbUtil.getLong(rst, "grade_id", -1));
        // Entries for items marked for anonymous grading are anonymized before they reach either
        // the handler or the result list.
        if (DbUtil.getBoolean(rst, "item_anonymous_grading_ind", false))
        {
          e.anonymizeEntry();
        }

        // In handler mode the row handler returns null instead of the entry. The list returned by
        // loadList is therefore not meant to be used by callers of the handler variant.
        if (itemHandler != null)
          itemHandler.processGradeHistoryEntry(e);
        else
          return e;
        
        return null;
      }
    };
    
    query.setRowHandler(handler);
    return getDAOSupport().loadList(query);
  }

  private void addGradeHistoryFilteringForCurrentUser(ExternalSelectQuery query)
  {
    // This needs a current context. The grader filter is applied only when the context user id is
    // set, so an unset user id sees history without that restriction.
    Id currGraderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
    query.setVariable("forGraderUser", currGraderUserId.isSet() );
    query.setValue("graderUserId", currGraderUserId);
    
  }
  
  private final static ResultHandler RESULTHANDLER_get_num_log_history_by_course = new ResultHandler()
  {
    public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException
    {
      List<Object> results = new ArrayList<Object>();
      // A count query returns one row. If no row comes back, the list stays empty and the caller
      // reports 0.
      if(rst.next())
      {  
        results.add(Integer.valueOf(rst.getInt(1)));
      }
      return results;
    }
  };
  
  public int getNumCourseGradeHistoryViewableByCurrentUser(Id courseId) throws PersistenceRuntimeException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( GET_NUM_LOG_HISTORY, getMap());
    query.setValue("course_id", courseId);
    addGradeHistoryFilteringForCurrentUser(query);
    query.setResultHandler(RESULTHANDLER_get_num_log_history_by_course);
    getDAOSupport().execute(query);
    List<Integer> results = new QueryLoader<Integer>().getResults( query );
    return results.isEmpty() ? 0 : results.get(0).intValue();
  }
  
  public void clearHistory(Id courseId)
  {
    // Rows that link rubrics and evaluations to the log entries are deleted first, while the
    // gradebook_log rows they refer to still exist.
    clearGradeHistoryEvaluationsByCourseId(courseId);

    DeleteQuery dq = new DeleteQuery(getMap());
    DbObjectMapSubquery sq = new DbObjectMapSubquery(dq,
                                                     AnnotationMappingFactory.getMap(GradableItem.class),
                                                     "m",
                                                     "id");
    Criteria c = sq.getCriteria();
    c.add(c.equal("courseId", courseId));

    c = dq.getCriteria();
    // Only log rows whose item belongs to the course are deleted. The subquery selects the ids of
    // every GradableItem with that courseId, whether or not it is deleted.
    c.add(c.in("gradableItemId",
               new Object[] {
      sq
      }));

    getDAOSupport().execute(dq);
  }

  private void clearGradeHistoryEvaluationsByCourseId(Id courseId)
  {
    String deleteRubricsLink = "gradebook2/gradebook/gradebook.delete_rubrics_link_gradebook_log";
    ExternalModificationQuery query1 = ExternalQueryFactory.getInstance().loadModify(deleteRubricsLink, getDAOSupport().getMap());
    query1.setValue("courseId", courseId);
    getDAOSupport().delete(query1);
    String deleteEvaluationEntity = "gradebook2/gradebook/gradebook.delete_evaluation_entity_gradebook_log";
    ExternalModificationQuery query2 = ExternalQueryFactory.getInstance().loadModify(deleteEvaluationEntity, getDAOSupport().getMap());
    query2.setValue("courseId", courseId);
    getDAOSupport().delete(query2);
  }

  public List<UserAndGradableItemId> getStudentAndItemWithHistory(Id courseId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select distinct gradebook_main_pk1, user_pk1 from gradebook_log gl  join gradebook_main gm on gm.pk1 = gl.gradebook_main_pk1  where gm.crsmain_pk1 = ?");
    query.setId(1, courseId);
    try
    {
      List<UserAndGradableItemId> results = new ArrayList<UserAndGradableItemId>();
      query.executeQuery();
      while(query.next())
      {
        UserAndGradableItemId result = new UserAndGradableItemId();
        result.setGradableItemId(query.getId(1, GradableItem.DATA_TYPE));
        result.setUserId(query.getId(2, User.DATA_TYPE));
        results.add(result);
      }
      
      return results;
    }
    finally
    {
      query.close();
    }

  }
  
  static public class UserAndGradableItemId
  {
    public void setUserId(Id userId)
    {
      this._userId = userId;
    }

    public Id getUserId()
    {
      return _userId;
    }
    
    public void setGradableItemId(Id gradableItemId)
    {
      this._gradableItemId = gradableItemId;
    }

    public Id getGradableItemId()
    {
      return _gradableItemId;
    }

    private Id _userId;
    private Id _gradableItemId;
  }
  
  @SuppressWarnings("nls")
  private final static String INSERT_NON_GRADE_LOG = " INSERT INTO gradebook_log " +
                                                       "(PK1 " +
                                                       " gradebook_main_pk1, " +
                                                       " user_pk1, " +
                                                       "username, " +
                                                       "firstname, " +
                                                       "middlename, " +
                                                       "othername, " +
                                                       " suffix, " +
                                                       "title, " +
                                                       "lastname, " +
                                                       " deletion_event_ind, " +
                                                       " modifier_pk1, " +
                                                       "modifier_ipaddress, " +
                                                       "date_logged, " +
                                                       " modifier_role, " +
                                                       "modifier_username, " +
                                                       "modifier_firstname, " +
                                                       " modifier_middlename, " +
                                                       "modifier_othername, " +
                                                       "modifier_suffix, " +
                                                       " modifier_title, " +
                                                       "modifier_lastname, " +
                                                       "event_key) " +
                                                       "(SELECT SEQ " +
                                                       "  ?, " +
                                                       " u.pk1, "+ 
                                                       "u.user_id, "+ 
                                                       "u.firstname, " +
                                                       "u.middlename, " +
                                                       " u.othername, " +
                                                       "u.suffix, " +
                                                       "u.title, u.lastname, " +
                                                       " 'N', " +
                                                       "  m.pk1, ?, ?, mcu.role, m.user_id, " +
                                                       " m.firstname, " +
                                                       "m.middlename, " +
                                                       "m.othername, " +
                                                       "m.suffix, " +
                                                       " m.title, " +
                                                       "m.lastname, ? " +
                                                       " FROM users u  " +
                                                       "INNER JOIN users m on m.pk1 = ? " +
                                                       " LEFT OUTER JOIN course_users mcu ON mcu.users_pk1 = m.pk1 AND mcu.crsmain_pk1 = ? " +
                                                       " WHERE u.pk1 = ?)";

  private static final String SEQ_MARKER = "SEQ";

  private static final String PK1_MARKER = "PK1";



  @SuppressWarnings("nls")
  public void logEventForAll(Id courseId, Id modifierId, String ipAddress, String eventKey,  List<UserAndGradableItemId> pairs)
  {
    String query = INSERT_NON_GRADE_LOG;
    
    DbType dbType = BbDatabase.getDefaultInstance().getType();
    
    if(dbType.getProperties().usesAutoIncrementPrimaryKeys())
    {
      // On databases with auto-increment keys, both markers are removed so the database assigns
      // pk1. The "PK1" and "SEQ" tokens in INSERT_NON_GRADE_LOG are placeholders and must stay
      // unique substrings of that SQL, because String.replace substitutes every occurrence.
      query = query.replace(PK1_MARKER, "").replace(SEQ_MARKER, "");
    } 
    else 
    {
      // On sequence-based databases, the pk1 column and its next-value expression are spliced in,
      // each with the trailing comma the SQL template leaves out.
      query = query.replace(PK1_MARKER, "pk1,").replace(SEQ_MARKER, dbType.getDML().sequenceNextVal("gradebook_log") + ",");
    }
    
    JdbcQueryHelper insertLog = new JdbcQueryHelper(query);
    
    Calendar now = Calendar.getInstance();
    try
    {
      int counter = 0;
      for(UserAndGradableItemId pair : pairs)
      {
        // The parameter order follows the ? placeholders in INSERT_NON_GRADE_LOG: item, ip, date,
        // event key, modifier pk1 (the join to users m), course (for the modifier's role lookup),
        // then the student pk1.
        insertLog.setId(1, pair.getGradableItemId());
        insertLog.setString(2, ipAddress);
        // Every row in the batch shares the same logged time, taken once before the loop.
        insertLog.setCalendar(3, now);
        insertLog.setString(4, eventKey);
        insertLog.setId(5, modifierId);
        insertLog.setId(6, courseId);
        insertLog.setId(7, pair.getUserId());
		insertLog.addBatch();
		++counter;
		// Rows are sent in batches of 100 to bound the size of a pending batch. With 250 pairs,
		// two full batches run inside the loop and the remaining 50 run after it.
		if ((counter % 100 )== 0) // execute the batch every 100 rows
		{
			insertLog.executeAndClearBatch();
		}
      }
		// The last partial batch is flushed here. When the count is an exact multiple of 100, or
		// the list is empty, nothing is left to send and this call is skipped.
		if ((counter % 100) > 0)
		{
			insertLog.executeBatch();
		}
    }
    finally
    {
      insertLog.close();
    }
  }


  /**
   * @param con DB connection to use
   * @param attemptId the identifier of the attempt changed
   * @param ip the client ip address
   * @param modifierId the user who made the change
   * @param rubricEvaluationId the identifier of the rubric evaluation associated to this attempt change
   * @param eventKey the name of the event.
   * @param operations the operations performed on the grade 
   * @return the grade history entry date in epoch 
   * @throws PersistenceException
   */
  @Deprecated
  public long logAttemptChange(Connection con, Id attemptId, String ip, Id modifierId, Id rubricEvaluationId, String eventKey, OperationType... operations) throws PersistenceException
  {
    return logAttemptChangeInternal(con, attemptId, null, null, ip, modifierId, rubricEvaluationId, eventKey, operations);
  }
  
  private long logAttemptChangeInternal(Connection con, Id attemptId, Id stagedAttemptId, AttemptDetail attempt, String ip, Id modifierId, Id rubricEvaluationId, String eventKey, OperationType... operations) throws PersistenceException
  {
    if (!Id.isValid(attemptId))
    {
      return 0L;
    }
    
    // The audit row is written first because its returned date is used both for the history file
    // folders and for the method's return value.
    AuditLogger al = new AttemptAuditLogger(attemptId, modifierId, ip, eventKey, rubricEvaluationId, operations);
        
    getDAOSupport().getPersistenceManager().runDbQuery(al, con);
    
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // A current context is required here. File copying happens only when that context has a
    // course, while the date update below runs either way.
    Course course = ctx.getCourse();
    
    if (null != course)
    {
      // Copy files to history.
      for (OperationType operation : operations)
      {
        // Comment and note files are copied into history under the new entry's date, so the files
        // line up with the log row just written. The attempt is loaded at most once, and only if a
        // file operation needs it.
        if (OperationType.COMMENT_MODIFIED.equals(operation))
        {
          if (null == attempt)
          {
            attempt = AttemptDAO.get().loadById(attemptId);
          }
          
          String srcFolder = GradebookPrivateDocumentStoreUtil.getAttemptFilePath(attempt, stagedAttemptId, false);
          GradebookPrivateDocumentStoreUtil.copyToHistory(al.getNewEntryDate(), srcFolder, attempt.getGradeId(), false);
        }
        else if(OperationType.NOTE_MODIFIED.equals(operation))
        {
          if (null == attempt)
          {
            attempt = AttemptDAO.get().loadById(attemptId);
          }
          
          String srcFolder = GradebookPrivateDocumentStoreUtil.getAttemptFilePath(attempt, stagedAttemptId, true);
          GradebookPrivateDocumentStoreUtil.copyToHistory(al.getNewEntryDate(), srcFolder, attempt.getGradeId(), true);
        }
      }
    }
    
    // Update date_grade_modified in the gradebook_settings record for the course this attempt belongs to.
    updateGradebookModifiedSettingByAttemptId(attemptId);
    
    // return the grade entry date in epoch
    return al.getNewEntryDate();
  }

  private void updateGradebookModifiedSettingByAttemptId(Id attemptId)
  {
    DbType dbType = BbDatabase.getDefaultInstance().getType();
    DbTypeFunctions functions = dbType.getFunctions();

    StringBuilder query = new StringBuilder();
    query.append("UPDATE gradebook_settings ");
    query.append("SET date_grade_modified = ");
    query.append(functions.now());
    // The course is derived from attempt, to grade, to item. If the attempt has no matching grade,
    // the subquery yields no row and no settings row is updated.
    query.append(" WHERE crsmain_pk1 = (");
    query.append("select gm.crsmain_pk1 ");
    query.append("FROM gradebook_main gm, gradebook_grade gg, attempt a ");
    query.append("WHERE gg.gradebook_main_pk1 = gm.pk1 ");
    query.append("AND a.gradebook_grade_pk1 = gg.pk1 ");
    query.append("AND a.pk1 = ?)");

    new JdbcQueryHelper(query.toString()).setId(1, attemptId).execute();
  }

  private void updateGradebookModifiedSettingByGradeId(Id gradebookGradeId)
  {
    // An invalid id returns without touching gradebook_settings. Callers have already rejected
    // invalid ids, so this only guards direct use.
    if(!Id.isValid(gradebookGradeId))
    {
      return;
    }
    DbType dbType = BbDatabase.getDefaultInstance().getType();
    DbTypeFunctions functions = dbType.getFunctions();
    
    StringBuilder query = new StringBuilder();
    query.append("UPDATE gradebook_settings ");
    query.append("SET date_grade_modified = ");
    query.append(functions.now());
    query.append(" WHERE crsmain_pk1 = (");
    query.append("select gm.crsmain_pk1 ");
    query.append("FROM gradebook_main gm, gradebook_grade gg ");
    query.append("WHERE gg.gradebook_main_pk1 = gm.pk1 ");
    query.append("AND gg.pk1 = ?)");
    
    new JdbcQueryHelper(query.toString()).setId(1, gradebookGradeId).execute();
  }

  /**
   * @param con DB connection to use
   * @param gradebookGradeId the identifier of the grade/overridegrade changed
   * @param ip the client ip address
   * @param modifierId the user who made the change
   * @param eventKey the name of the event.
   * @param operations the operations performed on the grade 
   * @return the grade history entry date in epoch 
   * @throws PersistenceException
   */
  @Deprecated
  public long logGradeChange(Connection con, Id gradebookGradeId, String ip, Id modifierId, String eventKey, OperationType... operations) throws PersistenceException
  {
    if (!Id.isValid(gradebookGradeId))
    {
      return 0L;
    } 
    
    AuditLogger al = new GradeAuditLogger(gradebookGradeId, modifierId, ip, eventKey, operations);
    
    getDAOSupport().getPersistenceManager().runDbQuery(al, con);
    
    copyGradeFilesToHistory(gradebookGradeId, al, operations);
    
    // Update date_grade_modified in the gradebook_settings record for the course this grade belongs to.
    updateGradebookModifiedSettingByGradeId(gradebookGradeId);
    
    // return the grade entry date in epoch
    return al.getNewEntryDate();
  }

  private void copyGradeFilesToHistory(Id gradebookGradeId, AuditLogger al, OperationType... operations)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Course course = ctx.getCourse();

    if (null != course)
    {
      // Copy files to history.
      for (OperationType operation : operations)
      {
        if (OperationType.COMMENT_MODIFIED.equals(operation))
        {
          String srcFolder = GradebookPrivateDocumentStoreUtil.getOverrideGradeFilePath(gradebookGradeId, false);
          GradebookPrivateDocumentStoreUtil.copyToHistory(al.getNewEntryDate(), srcFolder, gradebookGradeId, false);
        }
        else if (OperationType.NOTE_MODIFIED.equals(operation))
        {
          String srcFolder = GradebookPrivateDocumentStoreUtil.getOverrideGradeFilePath(gradebookGradeId, true);
          GradebookPrivateDocumentStoreUtil.copyToHistory(al.getNewEntryDate(), srcFolder, gradebookGradeId, true);
        }
      }
    }
  }
  
  public long logAttemptDeletion(Id attemptId, String ip, Id modifierId)
  {
    if (!Id.isValid(attemptId))
    {
      return 0L;
    }
    
    // A deletion is logged with an empty event key and without a rubric evaluation. The empty key
    // keeps the truncation in marshallParams from throwing.
    AuditLogger al = new AttemptAuditLogger(attemptId, modifierId, ip, "", OperationType.DELETED);
      
    getDAOSupport().execute(al);
    
    // Update date_grade_modified in the gradebook_settings record for the course this attempt belongs to.
    updateGradebookModifiedSettingByAttemptId(attemptId);
    
    // return the grade entry date in epoch
    return al.getNewEntryDate();
  }

  public long logAttemptExemption(Id attemptId)
  {
    if (!Id.isValid(attemptId))
    {
      return 0L;
    }
    
    // An exemption records the modifier and IP from the current context. Both are null when there
    // is no context.
    AuditLogger al = new AttemptAuditLogger(attemptId, getModifierId(), getIPAddress(), "", OperationType.EXEMPTED);
      
    getDAOSupport().execute(al);
    
    // Update date_grade_modified in the gradebook_settings record for the course this attempt belongs to.
    updateGradebookModifiedSettingByAttemptId(attemptId);
    
    // return the grade entry date in epoch
    return al.getNewEntryDate();
  }
  
  /**
   * @param ip tiny_string containing users' ip address
   * @param modifierId user id for the person change the grade(log entry)
   * @param rubricEvaluationId the identifier of the rubric evaluation associated to this attempt change
   * @param eventKey short string indicating the event causing the grade change 
   * @return the date of the grade history entry in epoch
   */
  @Deprecated
  public long logAttemptChange(AttemptDetail attempt, String ip, Id modifierId, Id rubricEvaluationId, String eventKey, OperationType... operations)
  {
    return logAttemptChange(attempt, null, ip, modifierId, rubricEvaluationId, eventKey, operations);
  }
  
  /**
   * @param ip tiny_string containing users' ip address
   * @param modifierId user id for the person change the grade(log entry)
   * @param rubricEvaluationId the identifier of the rubric evaluation associated to this attempt change
   * @param eventKey short string indicating the event causing the grade change 
   * @return the date of the grade history entry in epoch
   */
  public long logAttemptChange(AttemptDetail attempt, Id stagedAttemptId, String ip, Id modifierId, Id rubricEvaluationId, String eventKey, OperationType... operations)
  {
    // A null attempt, or one without a valid id, logs nothing and returns 0. No connection is
    // passed, so the persistence manager supplies one.
    if (null != attempt && Id.isValid(attempt.getId()))
    {
      try
      {
        return logAttemptChangeInternal(null, attempt.getId(), stagedAttemptId, attempt, ip, modifierId, rubricEvaluationId, eventKey, operations);
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }
    
    return 0L;
  }
  
  public long logAttemptGradeChange(Id attemptId, String ip, Id modifierId, Id rubricEvaluationId, String eventKey)
  {
    if (!Id.isValid(attemptId))
    {
      // If attemptId was not passed, do nothing
      return 0L;
    }
    
    // Grade changes made through this method are always logged with only the GRADE_MODIFIED flag.
    AuditLogger auditLogger = new AttemptAuditLogger(attemptId, modifierId, ip, eventKey, rubricEvaluationId, OperationType.GRADE_MODIFIED);

    getDAOSupport().execute(auditLogger);

    // Update date_grade_modified in the gradebook_settings record for the course this attempt belongs to.
    updateGradebookModifiedSettingByAttemptId(attemptId);

    // Return the log entry date in epoch
    return auditLogger.getNewEntryDate();
  }
  
  /**
   * @param gradebookGradeId the identifier of the grade/overridegrade changed
   * @param ip the client ip address
   * @param modifierId id representing the user who made the change
   * @param eventKey the name of the event.
   * @param operations the operations performed on the grade
   * @return the grade history entry date in epoch
   */
  public long logGradeChange(Id gradebookGradeId, String ip, Id modifierId, String eventKey, OperationType... operations)
  {
    if (!Id.isValid(gradebookGradeId))
    {
      return 0L;
    }
    
    AuditLogger al = new GradeAuditLogger(gradebookGradeId, modifierId, ip, eventKey, operations);
      
    getDAOSupport().execute(al);
    
    copyGradeFilesToHistory(gradebookGradeId, al, operations);
    
    // Update date_grade_modified in the gradebook_settings record for the course this grade belongs to.
    updateGradebookModifiedSettingByGradeId(gradebookGradeId);
    
    // return the grade entry date in epoch
    return al.getNewEntryDate();
  }

  private final static class AttemptAuditLogger extends AuditLogger
  {
    private AttemptAuditLogger(Id id, Id modifierId, String ip, String eventKey, OperationType... operations)
    {
      super("gb2_attempt_logger", id, modifierId, ip, eventKey, null, operations);
    }
    
    private AttemptAuditLogger(Id id, Id modifierId, String ip, String eventKey, Id rubricEval, OperationType... operations)
    {
      super("gb2_attempt_logger", id, modifierId, ip, eventKey, rubricEval, operations);      
    }
  }
  
  private final static class GradeAuditLogger extends AuditLogger
  {
    private GradeAuditLogger(Id id, Id modifierId, String ip, String eventKey, OperationType... operations)
    {
      super("gb2_grade_logger", id, modifierId, ip, eventKey, null, operations);
    }
    
    private GradeAuditLogger(Id id, Id modifierId, String ip, String eventKey, Id rubricEval, OperationType... operations)
    {
      super("gb2_grade_logger", id, modifierId, ip, eventKey, rubricEval, operations);      
    }
  }
  
  private static abstract class AuditLogger extends StoredProcedureQuery
  {
    private final static List<String> INPUT_PARAMETERS = Arrays.asList(
        "pk1", "modifier_pk1", "modifier_ip", "event_key", "rubric_eval_pk1", "opcode");
    
    private final Id _id;
    private final Id _modifierId;
    private final String _ip;    
    private final int _operationCode;
    private final String _eventKey;
    private Id _rubricEvalId;
    
    private long _newEntryDate;
    
    private AuditLogger(String spName, Id id, Id modifierId, String ip, String eventKey, Id rubricEval, OperationType... operations)
    {
      super(spName, INPUT_PARAMETERS);
      addOutputParameter("date_logged");

      // A log call has to name at least one operation. A null or empty array throws here, before
      // any field is set, so the stored procedure never runs with an opcode of 0.
      if (operations == null || operations.length == 0)
      {
        throw new IllegalArgumentException();
      }
      
      _id = id;
      _modifierId = modifierId;
      _ip = ip;
      _eventKey = eventKey;
      _rubricEvalId = rubricEval;

      int operationCode = 0;
      for (OperationType ot : operations)
      {
        // Each operation's value is a distinct power of two, so OR-ing them builds a bit mask with
        // one bit per operation. Repeating an operation sets no extra bit. For example,
        // GRADE_MODIFIED and COMMENT_MODIFIED give 8 | 16 = 24.
        operationCode |= ot.getType();
      }

      _operationCode = operationCode;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, 1, _id);
      Bb5Util.setId(stmt, 2, _modifierId);
      DbUtil.setString(stmt, 3, _ip);
      // The event key is cut to its first 20 characters before it is bound. A 25-character key is
      // stored as its first 20. A null key throws a NullPointerException here, so callers that
      // have no event pass "" instead.
      DbUtil.setString(stmt, 4, _eventKey.length() > 20 ? _eventKey.substring(0, 20) : _eventKey);
      Bb5Util.setId(stmt, 5, _rubricEvalId);
      DbUtil.setInteger(stmt, 6, _operationCode);
      // The seventh parameter is an output, not an input. It is not in INPUT_PARAMETERS and is
      // registered as the "date_logged" output in the constructor. It returns the timestamp the
      // procedure wrote for the new entry.
      stmt.registerOutParameter(7, Types.TIMESTAMP);
    }

    @Override
    public void processResults(CallableStatement stmt) throws SQLException
    {
      Timestamp ts = stmt.getTimestamp(7);
      // If the procedure returns a SQL NULL date, _newEntryDate keeps its default of 0. Callers
      // then return 0, the same value they return for an invalid id.
      if(!stmt.wasNull())
      {
        _newEntryDate = ts.getTime();
      }
    }

    @Override
    public boolean getUseResultSet()
    {
      return false;
    }
    
    /**
     * Holds the logged date in epoch milliseconds. It is 0 until processResults sees a non-null
     * output value.
     */
    public long getNewEntryDate()
    {
      return _newEntryDate;
    }
  }
  
  /**
   * The numeric values are bit flags that AuditLogger ORs into a single opcode. Any new constant
   * needs an unused power of two, or two operations become indistinguishable in the stored mask.
   */
  public enum OperationType
  {
    PERSISTED(1),
    DELETED(2),
    EXEMPTED(4),
    GRADE_MODIFIED(8),
    COMMENT_MODIFIED(16),
    NOTE_MODIFIED(32),
    GRADED_ANONYMOUSLY(64),
    DELEGATED_GRADER(128);
    
    private final int _type;
    
    private OperationType(int type)
    {
      _type = type;
    }

    private int getType() 
    {
      return _type;
    }        
  }
}
