/*
 * Loads per-user message state records for discussion messages by record id, user, message,
 * message and user, course, or subscription. Simple lookups use map-driven select queries.
 * Course-wide loads run a hand-built SQL join from message up to the course's conference.
 * Subscriber loading first resolves the message's course so it can require a live course
 * membership for each subscriber. Each overload without a connection passes null to its
 * connection-taking form.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.user.User;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.discussionboard.UserMsgStateDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DataListSelectQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class UserMsgStateDbLoaderImpl extends NewBaseDbLoader<UserMsgState> implements UserMsgStateDbLoader
{

  public UserMsgState loadById(Id id)
      throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public UserMsgState loadById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserMsgStateDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public BbList<UserMsgState> loadByUserId(Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, null);
  }

  public BbList<UserMsgState> loadByUserId(Id userId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Filters on the map's user_id property and returns every state row for that user as a list.
    SimpleSelectQuery query = new SimpleSelectQuery(UserMsgStateDbMap.MAP);
    query.addWhere("user_id", userId);
    return super.loadList(query, con);
  }

  public BbList<UserMsgState> loadByMsgMainId(Id msgMainId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByMsgMainId(msgMainId, null);
  }

  public BbList<UserMsgState> loadByMsgMainId(Id msgMainId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserMsgStateDbMap.MAP);
    query.addWhere("msgmain_id", msgMainId);
    return super.loadList(query, con);
  }


  /**
   * Callers must supply a connection, which only an assert checks. This form passes false so that
   * group forums are left out; loadAllByCourseId differs only in passing true.
   */
  public DataList<UserMsgState> loadByCourseId(Id courseMainId, Connection con)
    throws PersistenceException
  {
    assert (con != null);
    LoadFromCourseIdQuery query = new LoadFromCourseIdQuery(courseMainId, false);
    // The query collects its own results while it runs, so they are read from the query object
    // after runDbQuery returns.
    _pm.runDbQuery(query, con);
    return query.getResults();
  }


  public DataList<UserMsgState> loadAllByCourseId(Id courseMainId, Connection con)
    throws PersistenceException
  {
    assert (con != null);
    LoadFromCourseIdQuery query = new LoadFromCourseIdQuery(courseMainId, true);
    _pm.runDbQuery(query, con);
    return query.getResults();
  }

  public BbList<UserMsgState> loadSubscribedByMsgMainId(Id msgMainId)
      throws PersistenceException
  {
    return loadSubscribedByMsgMainId(msgMainId, null);
  }
  public BbList<UserMsgState> loadSubscribedByMsgMainId(Id msgMainId, Connection con)
      throws PersistenceException
  {
    // This lookup runs without the caller's connection. A null result, for example when the
    // message sits in a group conference or no course is found, drops the course membership join
    // and its filters below.
    Id courseMainId = this.getCourseMainIdFromMsgMainId(msgMainId);
    String[] usersFields = new String[]{"UserName",
                                        "Title",
                                        "FamilyName",
                                        "MiddleName",
                                        "GivenName",
                                        "OtherName",
                                        "Suffix",
                                        "Email",
                                        "RowStatus"};
    // Limits the joined user to login, name, email and row status columns, which transformRow then
    // attaches to each state.
    FilteredDbObjectMap usersMap = new FilteredDbObjectMap(UserDbMap.MAP,
                                                           usersFields);
    SubscriberQuery query = new SubscriberQuery(UserMsgStateDbMap.MAP, "um");

    // Being inner joins, these drop any state row whose user is missing. The course membership
    // join on user id is added only when a course was found.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, usersMap, "u", "id", "user_id", true);
    if (null != courseMainId)
    {
      query.addJoin(SimpleJoinQuery.JoinType.Inner,
                    CourseMembershipDbMap.MAP,
                    "cu",
                    "UserId",
                    "user_id",
                    true);
    }
    // The subscribed flag "Y", the given message and a RowStatus of 0 always apply. When a course
    // is known, equality filters on CourseId and IsAvailable are added, and the cu membership row
    // must itself be available with row status 0.
    CriterionBuilder cb = query.getCriteria().createBuilder();
    query.getCriteria().add(cb.equal("subscribed_ind", "Y"));
    query.getCriteria().add(cb.equal("msgmain_id", msgMainId));
    query.getCriteria().add(cb.equal("RowStatus", 0));

    if (null != courseMainId)
    {
      query.getCriteria().add(cb.equal("CourseId", courseMainId));
      query.getCriteria().add(cb.equal("IsAvailable", true));
      CriterionBuilder CourseMembercb = query.getCriteria().createBuilder("cu");
      query.getCriteria().add(CourseMembercb.equal("IsAvailable", true));
      query.getCriteria().add(CourseMembercb.equal("RowStatus", 0));
    }

    _pm.runDbQuery(query, con);

    // Rows come back already shaped by SubscriberQuery.transformRow, one UserMsgState per row with
    // its user attached.
    QueryLoader<UserMsgState> loader = new QueryLoader<UserMsgState>();
    return loader.getResults(query);
  }

  private Id getCourseMainIdFromMsgMainId(Id msgMainId)
      throws KeyNotFoundException, PersistenceException
  {
    LoadCourseIdByMsgMainIdQuery query = new LoadCourseIdByMsgMainIdQuery(msgMainId);
    String crsId = null;
    try
    {
      crsId = new QueryLoader<String>().loadObject(this, query, null);
    }
    catch (KeyNotFoundException e)
    {
      // A missing key is logged and swallowed, leaving crsId null so the caller goes on without
      // course filtering.
      LogServiceFactory.getInstance().logError("COURSEID NOT FOUND IN THE DATABASE", e);
    }
    if (null == crsId)
      return null;
    else
      return Id.generateId(Course.DATA_TYPE, crsId);
  }

  public UserMsgState loadByMsgMainIdAndUserId(Id msgMainId, Id userId) 
      throws KeyNotFoundException, PersistenceException
  {
	return loadByMsgMainIdAndUserId(msgMainId, userId, null);
  }
  
  /**
   * Returns a single object for the message and user pair. loadAllByMsgMainIdAndUserId applies the
   * same two filters but returns every matching row.
   */
  public UserMsgState loadByMsgMainIdAndUserId(Id msgMainId, Id userId, Connection con) 
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserMsgStateDbMap.MAP);
    query.addWhere("msgmain_id", msgMainId);
    query.addWhere("user_id", userId);
    return super.loadObject(query, con);
  }

  public List<UserMsgState> loadAllByMsgMainIdAndUserId(Id msgMainId, Id userId) 
      throws KeyNotFoundException, PersistenceException
  {
    return loadAllByMsgMainIdAndUserId(msgMainId, userId, null);
  }

  public List<UserMsgState> loadAllByMsgMainIdAndUserId(Id msgMainId, Id userId, Connection con) 
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserMsgStateDbMap.MAP);
    query.addWhere("msgmain_id", msgMainId);
    query.addWhere("user_id", userId);
    return super.loadList(query, con);
  }

  private static class SubscriberQuery extends SimpleJoinQuery
  {
    public SubscriberQuery(DbObjectMap map,
                           String alias)
    {
      super(map, alias);
    }

    /**
     * Each joined row arrives as a list of mapped objects, and the state and user are picked out
     * by type. The user is set on the state only when both are present, and the state, which may
     * be null, is the row's result.
     */
    protected Object transformRow(List<Object> objects)
    {
      UserMsgState ums = null;
      User user = null;
      for (Object object : objects)
      {
        if (object instanceof UserMsgState)
          ums = (UserMsgState) object;
        else if (object instanceof User)
          user = (User) object;
      }
      if (ums != null && user != null)
      {
        ums.setUser(user);
      }
      return ums;
    }

  }

  private static class LoadFromCourseIdQuery extends DataListSelectQuery<UserMsgState>
  {
    private static final String USERMSGSTATE_TABLE_ALIAS= "ums";
    private Id _courseId = Id.UNSET_ID;
    private boolean _includeGroups = false;

    public LoadFromCourseIdQuery(Id courseId, boolean includeGroups)
    {
      super(new DbBbObjectMapUnmarshaller(UserMsgStateDbMap.MAP, USERMSGSTATE_TABLE_ALIAS));
      _courseId =  courseId;
      _includeGroups = includeGroups;
    }

    /**
     * Walks from message to forum to conference so that states are matched by the conference's
     * course column. The single placeholder is bound to the course id once the SQL text is
     * complete.
     */
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ");
      sql.append(UserMsgStateDbMap.MAP.getSelectColumnListSql(USERMSGSTATE_TABLE_ALIAS));
      sql.append(" FROM ");
      sql.append(UserMsgStateDbMap.MAP.getTableName(USERMSGSTATE_TABLE_ALIAS));

      // add join to msg_main to filter user_msg_state table.
      sql.append(" JOIN msg_main mm ");
      sql.append(" ON mm.pk1 = ums.msgmain_pk1 ");

      // add join to forum_main to filter user_msg_state table.
      sql.append(" JOIN forum_main fm ");
      sql.append(" ON fm.pk1 = mm.forummain_pk1 ");

      // add join to conference_main to constrain forum_main rows by courseId.
      sql.append(" JOIN conference_main cm ");
      sql.append(" ON cm.pk1 = fm.confmain_pk1 ");

      // add the where clause on course_main PK1.
      sql.append(" WHERE cm.crsmain_pk1 = ? ");

      // leave out group forums unless the caller asks for them.
      if(!_includeGroups)
      {
        sql.append("     AND cm.groups_pk1 is NULL");
      }

      PreparedStatement stmt = con.prepareStatement(sql.toString(),
                                                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                    ResultSet.CONCUR_READ_ONLY);
      Bb5Util.setId(stmt, 1, _courseId);
      return stmt;
    }
  }

  private static class LoadCourseIdByMsgMainIdQuery extends SelectQuery
  {
    private final Id _msgMainId;

    LoadCourseIdByMsgMainIdQuery(Id msgMainId)
    {
      _msgMainId = msgMainId;
    }

    protected Statement prepareStatement(Connection con)
      throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT CM.PK1 FROM ");
      sql.append(CourseDbMap.MAP.getTableName("CM"));
      sql.append(" INNER JOIN ").append(ConferenceDbMap.MAP.getTableName("CFM")).append(" ON CFM.CRSMAIN_PK1 = CM.PK1");
      sql.append(" INNER JOIN ").append(ForumDbMap.MAP.getTableName("FM")).append(" ON FM.CONFMAIN_PK1 = CFM.PK1");
      sql.append(" INNER JOIN ").append(MessageDbMap.MAP.getTableName("MM")).append(" ON MM.FORUMMAIN_PK1 = FM.PK1");
      sql.append(" INNER JOIN ").append(UserMsgStateDbMap.MAP.getTableName("UMS")).append(" ON UMS.MSGMAIN_PK1 = MM.PK1");
      // Only conferences with no group match, so a message in a group forum yields no course id.
      // Because the join runs through user_msg_state, the course id repeats once for each state
      // row of that message.
      sql.append(" WHERE CFM.GROUPS_PK1 is NULL AND UMS.MSGMAIN_PK1 = ?");
      _msgMainId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _msgMainId);
      return stmt;
    }

    protected void processRow(ResultSet rst)
      throws SQLException
    {
      // Each row adds its course primary key as a string, which getCourseMainIdFromMsgMainId turns
      // back into a course Id.
      addResult(rst.getString(1));
    }
  }
}
