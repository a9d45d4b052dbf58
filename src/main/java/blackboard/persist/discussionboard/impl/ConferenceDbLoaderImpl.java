package blackboard.persist.discussionboard.impl;

import blackboard.base.BbList;
import blackboard.base.GenericFieldComparator;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumStatus;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.course.impl.GroupMembershipDbMap;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.CursorResultStoredProcedureQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database loader for Conference objects.
 */
public class ConferenceDbLoaderImpl extends NewBaseDbLoader<Conference> implements ConferenceDbLoader
{
  /**
   * Default Constructor.
   */
  public ConferenceDbLoaderImpl()
  {
    // Default Constructor
  }

  /**
   * Implementation of the Load by ID method. <br>
   * Loads a Conference by ID. If ConferenceDef cannot be found, a KeyNotFoundException is thrown.
   *
   * @see blackboard.persist.BbObjectDbLoader#loadById(blackboard.persist.Id)
   */
  public final Conference loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // A null connection is passed so the base loader supplies its own connection.
    return loadById(id, null);
  }

  /**
   * Implementation of the Load by ID method. <br>
   * Loads a Conference by ID. If ConferenceDef cannot be found, a KeyNotFoundException is thrown.
   *
   * @see blackboard.persist.BbObjectDbLoader#loadById(blackboard.persist.Id)
   */
  public final Conference loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ConferenceDbMap.MAP);
    query.addWhere("id", id);

    Conference conf = super.loadObject(query, con);
    // Called only after a successful load, since loadObject throws KeyNotFoundException rather
    // than returning null when no row matches.
    conf.initConferenceOwner();
    return conf;
  }

  /**
   * Loads a Conference given a course id or KeyNotFoundException if none exists
   *
   * @param courseId The primary id of the course to which the conference belongs
   * @return The requested Conference object
   * @throws KeyNotFoundException if the id cannot be found
   * @throws PersistenceException in the event of class mapping or database errors
   */
  public final Conference loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }

  /**
   * Loads a Conference given a course id or KeyNotFoundException if none exists
   *
   * @param courseId The primary id of the course to which the conference belongs
   * @return The requested Conference object
   * @throws KeyNotFoundException if the id cannot be found
   * @throws PersistenceException in the event of class mapping or database errors
   */
  public final Conference loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ConferenceDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // The GroupId null check restricts the match to the course-level conference; group conferences
    // share the same CourseId and would otherwise also match.
    query.addNullWhere("GroupId");

    Conference courseConf = super.loadObject(query, con);
    // The owner is initialised here as in loadById and loadByGroupId, but loadByForumId returns
    // without this step.
    courseConf.initConferenceOwner();
    return courseConf;
  }

  /**
   * Loads a Conference given a forum id or KeyNotFoundException if none exists
   *
   * @param forumId The primary id of the forum to which the conference belongs
   * @return The requested Conference object
   * @throws KeyNotFoundException if the id cannot be found
   * @throws PersistenceException in the event of class mapping or database errors
   */
  public final Conference loadByForumId(Id forumId) throws KeyNotFoundException, PersistenceException
  {
    return loadByForumId(forumId, null);
  }

  /**
   * Loads a Conference given a forum id or KeyNotFoundException if none exists
   *
   * @param forumId The primary id of the forum to which the conference belongs
   * @return The requested Conference object
   * @throws KeyNotFoundException if the id cannot be found
   * @throws PersistenceException in the event of class mapping or database errors
   */
  public final Conference loadByForumId(Id forumId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Joining through the forum table finds the conference that owns the forum; the "frm" alias
    // must match the one used by the criterion builder below.
    SimpleJoinQuery query = new SimpleJoinQuery(ConferenceDbMap.MAP, "conf");
    query.addJoin(SimpleJoinQuery.JoinType.Inner, ForumDbMap.MAP, "frm", "ConferenceId", "id", false);
    Criteria queryCriteria = query.getCriteria();
    CriterionBuilder forumCriterionBuilder = queryCriteria.createBuilder("frm");
    queryCriteria.add(forumCriterionBuilder.equal("id", forumId));
    // One row is expected, because a forum belongs to exactly one conference. The result is
    // cacheable, so repeated lookups for the same forum may be served from the cache.
    query.setSingleObject(true);
    query.setCacheable(true);

    // initConferenceOwner is not called on this path, unlike the other single-conference loaders.
    return super.loadObject(query, con);
  }

  /**
   * Loads the course conference and all group conferences for a given course id
   *
   * @param courseId The primary id of the course whose conferences are to be loaded
   * @return The list of conferences
   * @throws KeyNotFoundException if the id cannot be found or if the lookup was wrong
   * @throws PersistenceException in the event of class mapping or database errors
   */
  public final BbList<Conference> loadAllByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadAllByCourseId(courseId, null);
  }

  /**
   * Loads the course conference and all group conferences for a given course id
   *
   * @param courseId The primary id of the course whose conferences are to be loaded
   * @return The list of conferences
   * @throws KeyNotFoundException if the id cannot be found or if the lookup was wrong
   * @throws PersistenceException in the event of class mapping or database errors
   */
  public final BbList<Conference> loadAllByCourseId(Id courseId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    BbList<Conference> list = new BbList<Conference>();

    // Lookup the course conference
    list.add(loadByCourseId(courseId, con));

    // Lookup the group conferences
    GroupDbLoader gdLoader = GroupDbLoader.Default.getInstance();
    List<Group> groups = gdLoader.loadByCourseId(courseId, con);

    if (groups != null)
    {
      for (int i = 0; i < groups.size(); i++)
      {
        Group group = groups.get(i);

        if (group != null)
        {
          // loadByGroupId throws KeyNotFoundException instead of returning null, so a group
          // without a conference is skipped here.
          Conference groupConf = null;
          try
          {
            groupConf = loadByGroupId(group.getId(), con);
          }
          catch (KeyNotFoundException e)
          {
          }

          if (groupConf != null)
          {
            list.add(groupConf);
          }
        }
      }
    }

    return list;
  }

  /**
   * Loads a Conference given a group id or KeyNotFoundException if none exists
   *
   * @param groupId The primary id of the group to which the conference belongs
   * @return The requested Conference object
   * @throws KeyNotFoundException if the id cannot be found
   * @throws PersistenceException in the event of class mapping or database errors
   */
  public final Conference loadByGroupId(Id groupId) throws KeyNotFoundException, PersistenceException
  {
    return loadByGroupId(groupId, null);
  }

  /**
   * Loads a Conference given a group id or KeyNotFoundException if none exists
   *
   * @param groupId The primary id of the group to which the conference belongs
   * @return The requested Conference object
   * @throws KeyNotFoundException if the id cannot be found
   * @throws PersistenceException in the event of class mapping or database errors
   */
  public final Conference loadByGroupId(Id groupId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ConferenceDbMap.MAP);
    // Unlike loadByCourseId, CourseId is not constrained; the group id alone selects the
    // conference.
    query.addWhere("GroupId", groupId);

    Conference groupConf = super.loadObject(query, con);
    groupConf.initConferenceOwner();
    return groupConf;
  }

   /**
    * Return a list of course memberships and their associated user objects by group id
    *
    * @param groupId
    * @throws KeyNotFoundException
    * @throws PersistenceException
    */
   public final List<CourseMembership> loadUserMembershipsByGroupId(Id groupId) throws KeyNotFoundException,
       PersistenceException
   {
     return loadUserMembershipsByGroupId(groupId, (Connection)null);
   }
 
   /**
    * Load user course memberships (including user objects) that are members of a particular group and whose user family name or given name matches the
    * filter.
    *
    * @param groupId
    * @throws KeyNotFoundException
    * @throws PersistenceException
    */
   public final List<CourseMembership> loadUserMembershipsByGroupIdAndUserFilter(Id groupId, String q) throws KeyNotFoundException,
       PersistenceException
   {
     ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
         "discussionboard/conference/loadUsersByGroupIdAndUsers", CourseMembershipDbMap.MAP);
     query.addMap(UserDbMap.MAP);
     query.setRowTransformer(new CourseMembershipAndUserTransformer());
     query.setValue("groupId", groupId);
 
     boolean needSearch = false;
     if (!StringUtil.isEmpty(q))
     {
       needSearch = true;
       // The term is lower-cased and wrapped in % wildcards for a substring match. For example, q
       // = "Smi" becomes "%smi%". Case-insensitive matching also depends on the external query
       // lowering the name columns.
       query.setValue("q", new StringWrapper("%" + q.toLowerCase() + "%", true));
     }
     // The external query template reads needSearch to decide whether to apply the name filter;
     // when q is null or empty the filter is off and "q" is never bound.
     query.setVariable("needSearch", needSearch);
 
     return new QueryLoader<CourseMembership>().loadList(this, query, null);
   }
 
   private static final class CourseMembershipAndUserTransformer implements RowTransformer
   {
     public Object transformRow(List<Object> objects)
     {
       // Column order follows the maps: CourseMembershipDbMap was registered first and UserDbMap
       // second, so index 0 is the membership and index 1 is the user.
       CourseMembership membership = (CourseMembership)objects.get(0);
       User user = (User)objects.get(1);
       membership.setUser(user);
       return membership;
     }
   }
 
  /**
   * Load all user course memberships (including user objects) that are members of a particular
   * group.
   *
   * @param groupId
   * @param con
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public final List<CourseMembership> loadUserMembershipsByGroupId(Id groupId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    LoadUserMembershipsByGroupIdHeavyQuery lq = new LoadUserMembershipsByGroupIdHeavyQuery(groupId);
    return (new QueryLoader<CourseMembership>()).loadList(this, lq, con);
  }

  /**
   * Load the list of system conferences that are not associated with a course or group.
   *
   * @throws PersistenceException
   */
  public final List<Conference> loadSystemConferences() throws PersistenceException
  {
    return loadSystemConferences(false, null, null);
  }
  /**
   * Load the list of system conferences that are not associated with a course or group.
   *
   * @param onlyAvailable
   * @throws PersistenceException
   */
  public final List<Conference> loadSystemConferences(boolean onlyAvailable) throws PersistenceException
  {
    return loadSystemConferences(onlyAvailable, null, null);
  }

  /**
   * Load system conferences using the default conference map.
   * :yikes: calls loadSystemConferences(boolean onlyAvailable, DbObjectMap map, Connection con)
   *
   * @param con
   * @throws PersistenceException
   */
  public final List<Conference> loadSystemConferences(Connection con) throws PersistenceException
  {
    return loadSystemConferences(false, null, con);
  }

  /**
   * Load system conferences using a custom conference map.
   *
   * @param onlyAvailable
   * @param map
   * @param con
   * @throws PersistenceException
   */
  public final List<Conference> loadSystemConferences(boolean onlyAvailable, DbObjectMap map, Connection con)
      throws PersistenceException
  {
    // fall back to the default conference map
    if (null == map)
    {
      // A null map means the full conference mapping. Callers may pass a narrower map to load
      // fewer columns.
      map = ConferenceDbMap.MAP;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(map);
    // System conferences are exactly those with neither a course nor a group.
    query.addNullWhere("CourseId");
    query.addNullWhere("GroupId");
    if (onlyAvailable)
    {
      query.addWhere("IsAvailable", Boolean.TRUE);
    }
    // Results are ordered by Position, which is the display order.
    query.addOrderBy("Position");

    return super.loadList(query, con);
  }

  /**
   * Load just the selected set of system conferences. Since the number of conference IDs may
   * exceed the database batch size, the results will be sorted by position.
   *
   * @param confIds
   * @param map
   * @return List<Conference>
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Conference> loadSystemConferencesByIds(List<Id> confIds, DbObjectMap map) throws KeyNotFoundException,
      PersistenceException
  {
    return loadSystemConferencesByIds(confIds, map, null);
  }

  /**
   * Sets up a baseline system conference query
   *
   * @param map - DbObjectMap used to load the conference object
   */
  private SimpleSelectQuery getBaseSystemConfIdQuery(DbObjectMap map)
  {
    // fall back to the default conference map
    if (null == map)
    {
      map = ConferenceDbMap.MAP;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(map);
    Criteria crit = query.getCriteria();
    crit.add(crit.isNull("CourseId"));
    crit.add(crit.isNull("GroupId"));
    // Unlike loadSystemConferences, this base query always restricts to available conferences, so
    // unavailable ids in the input list are silently dropped.
    crit.add(crit.equal("IsAvailable", true));

    return query;
  }

  /**
   * Load just the selected set of system conferences. Since the number of conference IDs may
   * exceed the database batch size, the results will be sorted by position.
   *
   * @param confIds
   * @param map DbObjectMap to use for unmarshalling
   * @param con
   * @return List<Conference>
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Conference> loadSystemConferencesByIds(List<Id> confIds, DbObjectMap map, Connection con)
      throws KeyNotFoundException, PersistenceException
  {

    // An empty or null id list returns an empty list without querying, which avoids an empty IN
    // clause.
    if (null == confIds || confIds.size() == 0)
    {
      return new ArrayList<Conference>();
    }

    List<Conference> allConfs = new ArrayList<Conference>();

    DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
    int batchSize = dml.getDefaultInExpressionParameterLimit();
    // The ids are split so that no IN list exceeds the database's parameter limit. For example,
    // with a limit of 1000, 2500 ids become three queries of 1000, 1000 and 500.
    List<List<Id>> sublists = CollectionUtils.splitListIntoGroups(confIds, batchSize);

    for (List<Id> sublist : sublists)
    {
      Object[] aIds = sublist.toArray();
      SimpleSelectQuery query = getBaseSystemConfIdQuery(map);
      Criteria crit = query.getCriteria();
      crit.add(crit.in("id", aIds));

      OrderBy order = query.getOrderBy();
      // Each batch is sorted by Position in SQL, but concatenating batches breaks the overall
      // order; the re-sort below restores it.
      order.add(order.ascending("Position"));

      allConfs.addAll(super.loadList(query, con));
    }

    // now if more than one query was performed (indicating we received more IDs than the database can handle),
    // sort the results
    if (sublists.size() > 1)
    {
      // Sorting in memory by getPosition is only needed across batches; a single batch is already
      // ordered by the query.
      GenericFieldComparator<Conference> comp = new GenericFieldComparator<Conference>("getPosition", Conference.class);
      Collections.sort(allConfs, comp);
    }

    return allConfs;
  }

  /**
   * Loads the forum count(No messages and conversations) by course id
  * @param courseId
  * @throws KeyNotFoundException
  * @throws PersistenceException
  */
  public final List<Forum> loadForumNumberByCourseIdDash(Id courseId) throws KeyNotFoundException, PersistenceException {
      return loadForumNumberByCourseIdDash(courseId, null);
  }

  /**
   * Loads the forum and dashboard count(No messages and conversations) by course id
  * @param courseId
  * @throws KeyNotFoundException
  * @throws PersistenceException
  */
  public final List<Forum> loadForumNumberByCourseIdDash(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException {
      ExecDashForumNumber query = new ExecDashForumNumber(courseId);
      // The con parameter is ignored here, and in the other stored-procedure loaders as well;
      // runQuery uses the persistence manager's own connection.
      runQuery(query);
      return query.getResult();
  }

  /**
   * Loads the conference & aggregate count(No messages and conversations) by course id
  * @param courseId
  * @throws KeyNotFoundException
  * @throws PersistenceException
  */
  public final List<Conference> loadConferenceWithStatusByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadConferenceWithStatusByCourseId(courseId, null);
  }

  /**
   * Loads the conference & aggregate count(No messages and conversations) by course id
  * @param courseId
  * @throws KeyNotFoundException
  * @throws PersistenceException
  */
  public final List<Conference> loadConferenceWithStatusByCourseId(Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    LoadConferenceAndStatusQuery query = new LoadConferenceAndStatusQuery(courseId);
    runQuery(query);
    return query.getResult();
  }

  /**
   * Loads the forum dashboard details
  * @param courseId
  * @throws KeyNotFoundException
  * @throws PersistenceException
  */
  public final List<Forum> loadDashboardDetails(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadDashboardDetails(courseId, userId, null);
  }

  /**
   * Loads the forum dashboard details
  * @param courseId
  * @throws KeyNotFoundException
  * @throws PersistenceException
  */
  public final List<Forum> loadDashboardDetails(Id courseId, Id userId, Connection con)
     throws KeyNotFoundException, PersistenceException
  {
    ExecDashboardDetails query = new ExecDashboardDetails(courseId, userId);
    runQuery(query);
    return query.getResult();
  }

  /**
   * load forum details by forum pk1
  * @param forumId - Primary key of the forum to retrieve details
  * @param userId - Primary key of the user to lookup unread counts
  * @return The ForumStatus object containing the statistical details of the forum
  * @throws PersistenceException
  */
  public final ForumStatus loadForumDashboardDetails(Id forumId, Id userId) throws PersistenceException {
      ExecForumDashboardDetails query = new ExecForumDashboardDetails(forumId, userId);
      // A forum id or a message id may be passed; ExecForumDashboardDetails decides which by the
      // id's data type.
      runQuery(query);
      return query.getResult();
  }

  /**
   * load message dashbaord details by message_pk1
  * @param messageId - Primary key of the message to retrieve details
  * @param userId - Primary key of the user to lookup unread counts
  * @return The ForumStatus object containing the statistical details of the forum
  * @throws PersistenceException
  */
  public ForumStatus loadMessageDashboardDetails(Id messageId, Id userId) throws PersistenceException {
      // This reuses the forum query class, and a message id takes the non-forum branch there.
      ExecForumDashboardDetails query = new ExecForumDashboardDetails(messageId, userId);
      runQuery(query);
      return query.getResult();
  }

  /**
   * Loads a list of users who are members of this group. The CourseMembership is heavy loaded with all
   * the User objects.
   */
  private static class LoadUserMembershipsByGroupIdHeavyQuery extends UnmarshallSelectQuery
  {
    /**
     * input parameter
     */
    Id _groupId = Id.UNSET_ID;

    public LoadUserMembershipsByGroupIdHeavyQuery(Id groupId)
    {
      super();
      _groupId = groupId;
    }

    /**
     * @see blackboard.persist.impl.UnmarshallSelectQuery#createUnmarshaller()
     */
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CourseMembershipDbMap.MAP, "cm");
      // The user columns carry the "u" alias, matching the SELECT column list built in
      // prepareStatement.
      um.addNestedMapping("User", UserDbMap.MAP, "u");
      return um;
    }

    /**
     * @see blackboard.persist.impl.UnmarshallSelectQuery#prepareStatement(java.sql.Connection)
     */
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ").append(CourseMembershipDbMap.MAP.getSelectColumnListSql("cm")).append(", ");
      sql.append("       ").append(UserDbMap.MAP.getSelectColumnListSql("u"));
      sql.append(" FROM ").append(CourseMembershipDbMap.MAP.getTableName()).append(" cm, ");
      sql.append("      ").append(UserDbMap.MAP.getTableName()).append(" u,");
      sql.append("      ").append(GroupMembershipDbMap.MAP.getTableName()).append(" g");
      sql.append(" WHERE g.groups_pk1 = ?");
      sql.append("       AND cm.row_status = 0");
      sql.append("       AND cm.users_pk1 = u.pk1");
      sql.append("       AND cm.pk1 = g.course_users_pk1");
      sql.append(" ORDER BY u.user_id");

      // An unset group id fails here before the statement is prepared, rather than binding a
      // meaningless key.
      _groupId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // This is the only bind parameter; it is the g.groups_pk1 placeholder.
      Bb5Util.setId(stmt, 1, _groupId);

      return stmt;
    }
  }

  /**
   * Executes the stored procedure that loads the conferences of a course together with
   * their aggregate counts.
   */
  private static class LoadConferenceAndStatusQuery extends CursorResultStoredProcedureQuery
  {
    private final List<Conference> _confList = new ArrayList<Conference>();

    Id _courseId = Id.UNSET_ID;

    FilteredDbObjectMap _conferenceMap;
    FilteredDbObjectMap _statusMap;

    String[] _conferenceFields = new String[] { "id", "Title" };

    // Conference stats selects
    String[] _statusFields = new String[] { "FORUM_COUNT", "PARTICIPANT_COUNT", "MSG_COUNT" };

    /**
     * @param courseId
     */
    public LoadConferenceAndStatusQuery(Id courseId)
    {
      super("get_forum_count_by_courseid", "msg_cursor");

      _courseId = courseId;

      addInputParameter("course_pk1");

      _conferenceMap = new FilteredDbObjectMap(ConferenceDbMap.MAP, _conferenceFields);
      _statusMap = new FilteredDbObjectMap(ConferenceStatusDbMap.MAP, _statusFields);
      // Status has no primary key of its own in the cursor rows, so key columns are not read for
      // it.
      _statusMap.setMarshallPrimaryKeys(false);
    }

    private DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_conferenceMap);
      // The empty alias means the status columns are read unprefixed from the same cursor row as
      // the conference columns.
      um.addNestedMapping("Status", _statusMap, "");
      return um;
    }

    @Override
    public void processResults(ResultSet rst) throws SQLException, PersistenceException
    {
      final DbUnmarshaller um = createUnmarshaller();
      um.init(getContainer(), rst);

      // A do-while is used because the first row is already positioned when processResults is
      // called; um.init receives a result set on its current row. An empty cursor must therefore
      // be handled before this method is reached.
      do
      {
        final Conference conf = (Conference)um.unmarshall();
        _confList.add(conf);
      }
      while (rst.next());
    }

    public List<Conference> getResult()
    {
      return _confList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void marshallInputParams(CallableStatement stmt) throws SQLException
    {
      // The cast to PkId assumes the id comes from the database. Any other Id implementation fails
      // here with ClassCastException.
      stmt.setLong(1, ((PkId)_courseId).getKey());
    }
  }

  /**
   * This class executes the stored procedure for forum dashboard, retrieves the details
   * of the forum and the statistics of the forum and returns them as list of object.
   */
  private static class ExecDashboardDetails extends CursorResultStoredProcedureQuery
  {

      private final List<Forum> _forumList = new ArrayList<Forum>();

      Id _courseId = Id.UNSET_ID;
      Id _userId = Id.UNSET_ID;

      FilteredDbObjectMap _forumMap;
      FilteredDbObjectMap _statusMap;

      // Forum Status select fields
      String[] _forumFields = new String[] {"id"};
      String[] _statusFields = new String[] {"avg_post_size",
                                             "max_post_size",
                                             "min_post_size",
                                             "most_recent_post",
                                             "msg_count",
                                             "avg_post_position"};

      /**
       * Constructor
       * @param courseId - course pk1
       * @param userId - user pk1
       */
      public ExecDashboardDetails(Id courseId, Id userId)
      {
          super("get_forum_dashboard", "msg_cursor");
          // Parameters are bound by position in marshallInputParams, so this order must match:
          // course first, then user.
          addInputParameter("course_pk1");
          addInputParameter("user_pk1");

          _courseId = courseId;
          _userId = userId;


          _forumMap = new FilteredDbObjectMap(ForumDbMap.MAP, _forumFields);
          _statusMap = new FilteredDbObjectMap(ForumStatusDbMap.MAP, _statusFields);
          _statusMap.setMarshallPrimaryKeys(false);
      }

      /**
       * Returns the unmarshaller associated to this query
       */
      private DbUnmarshaller createUnmarshaller()
      {
          DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_forumMap);
          um.addNestedMapping("Status", _statusMap, "");
          return um;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      protected void marshallInputParams(CallableStatement stmt) throws SQLException
      {
          stmt.setLong(1, ((PkId)_courseId).getKey());
          stmt.setLong(2, ((PkId)_userId).getKey());
      }

      /**
       * For every row in object, retrieves the forum object and its associated statistics
       * from marshaller and adds the same to list of forum objects.
       */
      @Override
      public void processResults(ResultSet rst) throws SQLException, PersistenceException
      {
          final DbUnmarshaller um = createUnmarshaller();
          um.init(getContainer(), rst);

          do
          {
              final Forum forum = (Forum)um.unmarshall();
              _forumList.add(forum);
          }
          while (rst.next());
      }

      /**
       * Returns the list of forums and its statistics after the query execution
       */
      public List<Forum> getResult()
      {
          return _forumList;
      }
  }

  /**
   * This class executes the stored procedure with course pk1 as the input parameter, retrieves
   * the ACTIVE forums, pk1 values, and formats them as list of objects and returns the same
   */
  private static class ExecDashForumNumber extends CursorResultStoredProcedureQuery
  {

      private final List<Forum> _forumList = new ArrayList<Forum>();

      Id _courseId = Id.UNSET_ID;

      FilteredDbObjectMap _forumMap;
      FilteredDbObjectMap _statusMap;

      // Forum Status select fields
      String[] _forumFields = new String[] {"id"};
      String[] _statusFields = new String[] {"forum_count"};

      /**
       * Constructor
       *
       * @param courseId - course pk1
       */
      public ExecDashForumNumber(Id courseId)
      {
          super("get_forum_count_by_userid", "msg_cursor");
          addInputParameter("course_pk1");

          _courseId = courseId;


          _forumMap = new FilteredDbObjectMap(ForumDbMap.MAP, _forumFields);
          _statusMap = new FilteredDbObjectMap(ForumStatusDbMap.MAP, _statusFields);
          _statusMap.setMarshallPrimaryKeys(false);
      }

      /**
       * Returns the unmarshaller associated to this query
       */
      private DbUnmarshaller createUnmarshaller()
      {
          DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_forumMap);
          um.addNestedMapping("Status", _statusMap, "");
          return um;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      protected void marshallInputParams(CallableStatement stmt) throws SQLException
      {
          stmt.setLong(1, ((PkId)_courseId).getKey());
      }

      /**
       * For every row in object, retrieves the forum objects from marshaller and its pk1 values
       * to create list of objects
       */
      @Override
      public void processResults(ResultSet rst) throws SQLException, PersistenceException
      {
          final DbUnmarshaller um = createUnmarshaller();
          um.init(getContainer(), rst);

          do
          {
              final Forum forum = (Forum)um.unmarshall();
              _forumList.add(forum);
          }
          while (rst.next());
      }

      /**
       * Returns the list of forums and its statistics after the query execution
       */
      public List<Forum> getResult()
      {
          return _forumList;
      }
  }

  /**
   * This class executes the stored procedure for forum dashboard, retrives the statistics
   * of a forum or message and returns them as a ForumStatus object.
   */
  private static class ExecForumDashboardDetails extends CursorResultStoredProcedureQuery
  {

      Id _messageId = Id.UNSET_ID;
      Id _forumId = Id.UNSET_ID;
      Id _userId = Id.UNSET_ID;

      ForumStatus _forumStatus = null;

      FilteredDbObjectMap _statusMap;

      // Forum Status select fields
      String[] _statusFields = new String[] {"avg_post_size",
                                             "max_post_size",
                                             "min_post_size",
                                             "most_recent_post",
                                             "msg_count",
                                             "avg_post_position"};

      /**
       * Constructor
       * @param forumOrMessageId - forum pk1 or message pk1
       * @param userId - user pk1
       */
      public ExecForumDashboardDetails(Id forumOrMessageId, Id userId)
      {
          super("get_forum_dashboard", "msg_cursor");

          // The procedure name is shared by the forum and message variants; only the registered
          // parameter name differs. Any id whose data type is not Forum's is treated as a message
          // id.
          if (forumOrMessageId.getDataType() == Forum.DATA_TYPE)
          {
              addInputParameter("forum_pk1");
              _forumId = forumOrMessageId;
          }
          else
          {
              addInputParameter("message_pk1");
              _messageId = forumOrMessageId;
          }

          addInputParameter("user_pk1");

          _userId = userId;
          _statusMap = new FilteredDbObjectMap(ForumStatusDbMap.MAP, _statusFields);
      }

      /**
       * Returns the unmarshaller associated to this query
       */
      private DbUnmarshaller createUnmarshaller()
      {
          DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_statusMap);
          return um;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      protected void marshallInputParams(CallableStatement stmt) throws SQLException
      {
          // Exactly one of _forumId and _messageId is set by the constructor; the other stays
          // UNSET_ID, so validity selects the one in use.
          if(Id.isValidPkId(_forumId))
          {
              stmt.setLong(1, ((PkId)_forumId).getKey());
          }
          else
          {
              stmt.setLong(1, ((PkId)_messageId).getKey());
          }

         stmt.setLong(2, ((PkId)_userId).getKey());
      }

      /**
       * For a row, retrieves the forum statistics
       * from marshaller and sets them to _forumStatus object.
       */
      @Override
      public void processResults(ResultSet rst) throws SQLException, PersistenceException
      {
          final DbUnmarshaller um = createUnmarshaller();
          um.init(getContainer(), rst);

          // Only the last row's status is kept if the cursor returns several rows.
          do
          {
              _forumStatus = (ForumStatus)um.unmarshall();
          }
          while (rst.next());
      }

      /**
       * Returns the forum statistics after the query execution
       */
    public ForumStatus getResult() {
        return _forumStatus;
    }
  }

  /**
   * Convenience method to execute a query.
   */
  private void runQuery(final Query q) throws PersistenceException
  {
      try
      {
          // The query runs inside a privileged block so that database access is not limited by the
          // permissions of calling code further up the stack.
          AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
          {
              public Object run() throws Exception
              {
                 _pm.runDbQuery(q);
                 return null;
              }
          });
      }
      catch (PrivilegedActionException e)
      {
        // The checked exception from the query is unwrapped so callers see the original cause
        // inside a PersistenceException.
        throw new PersistenceException(e.getCause());
      }
  }

}
