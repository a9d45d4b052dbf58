/*
 * Loads per-user discussion forum settings rows by primary key, forum, forum and user,
 * subscription, or course, and counts or lists forum ids for one user. Each overload without a
 * connection passes null to its sibling, which hands it to the NewBaseDbLoader helpers or the
 * query runner. Most loaders use a small query class that writes its own SQL and binds ids through
 * Bb5Util. The subscriber loader instead assembles a join query from column maps and criteria. In
 * both cases the settings row is combined with selected user name fields, so the returned settings
 * carry their user.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.BbList;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.data.user.User;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.discussionboard.UserForumSettingsDbLoader;
import blackboard.persist.discussionboard.UserForumSettingsDbLoaderEx;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DataListSelectQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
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
import java.util.ArrayList;
import java.util.List;

public class UserForumSettingsDbLoaderImpl
  extends NewBaseDbLoader<UserForumSettings>
  implements UserForumSettingsDbLoader, UserForumSettingsDbLoaderEx
{
  public UserForumSettings loadById(Id id)
    throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }
  
  public UserForumSettings loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // A null forum id with a non-null id makes the query filter on the settings primary key.
    LoadUserForumSettingsQuery query = new LoadUserForumSettingsQuery(null, id);
    return super.loadObject(query, con);
  }
  
  public BbList<UserForumSettings> loadByForumId(Id forumId)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByForumId(forumId, null);
  }
  
  public BbList<UserForumSettings> loadByForumId(Id forumId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Passing null for id switches the query to filter by forum instead.
    LoadUserForumSettingsQuery query = new LoadUserForumSettingsQuery(forumId, null);
    return super.loadList(query, con);
  }
  
  public BbList<UserForumSettings> loadSubscribedByForumId(Id forumId)
    throws PersistenceException
  {
    return loadSubscribedByForumId(forumId, null);
  }
  
  public BbList<UserForumSettings> loadSubscribedByForumId(Id forumId, Connection con)
    throws PersistenceException
  {
    // The forum's course decides whether membership in that course is also required; with a null
    // course id only the user join is added.
    Id courseId = ForumManagerExFactory.getInstance().getCourseId(forumId);
    
    // Only these user columns are selected and attached to each settings object.
    String[] usersFields = { "UserName", "Title", "FamilyName", "MiddleName", "GivenName", "OtherName", "Suffix", "Email" };
    FilteredDbObjectMap usersMap = new FilteredDbObjectMap(UserDbMap.MAP, usersFields);
    SubscriberQuery query = new SubscriberQuery(UserForumSettingsDbMap.MAP, "uf");
    // Inner join to users on the settings row's user key, so rows without a matching user are
    // dropped.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, usersMap, "u", "id", "users_pk1", true);
    if (null != courseId) {
      query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "UserId", "users_pk1", true);
    }
    CriterionBuilder cb = query.getCriteria().createBuilder();
    // Keeps only rows stored as subscribed, the same Y value held in
    // UserForumSettingsDbMap.DB_FORUM_SUBSCRIBED.
    query.getCriteria().add(cb.equal("subscribed_ind", "Y"));
    query.getCriteria().add(cb.equal("ForumId", forumId));
    query.getCriteria().add(cb.equal("IsAvailable", Boolean.valueOf(true)));
    query.getCriteria().add(cb.equal("RowStatus", Integer.valueOf(0)));
    if (null != courseId)
    {
      query.getCriteria().add(cb.equal("CourseId", courseId));
      query.getCriteria().add(cb.equal("IsAvailable", Boolean.valueOf(true)));
      // A builder on the cu alias applies the availability and row status 0 checks to the course
      // membership row itself.
      CriterionBuilder CourseMembercb = query.getCriteria().createBuilder("cu");
      query.getCriteria().add(CourseMembercb.equal("IsAvailable", Boolean.valueOf(true)));
      query.getCriteria().add(CourseMembercb.equal("RowStatus", Integer.valueOf(0)));
    }
    // Runs the query on the given connection and returns its rows, each shaped by
    // SubscriberQuery.transformRow.
    _pm.runDbQuery(query, con);
    return new QueryLoader<UserForumSettings>().getResults(query);
  }
  
  public UserForumSettings loadByForumIdAndUserId(Id forumId, Id userId)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByForumIdAndUserId(forumId, userId, null);
  }
  
  public UserForumSettings loadByForumIdAndUserId(Id forumId, Id userId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Matches on both the user key and the forum key of the settings row.
    SimpleSelectQuery query = new SimpleSelectQuery(UserForumSettingsDbMap.MAP);
    query.addWhere("users_pk1", userId);
    query.addWhere("ForumId", forumId);
    return super.loadObject(query, con);
  }
  
  /**
   * Selects settings joined to users, filtered either by settings primary key or by forum. The
   * constructor replaces the UNSET_ID defaults with its arguments, and the filter is chosen by
   * whether id is null.
   */
  private static class LoadUserForumSettingsQuery
    extends UnmarshallSelectQuery
  {
    Id _forumId = Id.UNSET_ID;
    Id _id = Id.UNSET_ID;
    DbObjectMap _ufsMap = UserForumSettingsDbMap.MAP;
    FilteredDbObjectMap _usersMap;
    String[] _usersFields = { "UserName", "FamilyName", "GivenName", "Title", "MiddleName", "OtherName", "Suffix" };
    
    public LoadUserForumSettingsQuery(Id forumId, Id id)
    {
      this._forumId = forumId;
      this._id = id;
      this._usersMap = new FilteredDbObjectMap(UserDbMap.MAP, this._usersFields);
      this._usersMap.setMarshallPrimaryKeys(false);
    }
    
    protected DbUnmarshaller createUnmarshaller()
    {
      // Settings columns come from alias a and user columns from alias b; the user columns are
      // unmarshalled into the settings' user property.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(UserForumSettingsDbMap.MAP, "a");
      um.addNestedMapping("user", this._usersMap, "b");
      return um;
    }
    
    protected Statement prepareStatement(Connection con)
      throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + this._ufsMap.getSelectColumnListSql("a"));
      sql.append(" , " + this._usersMap.getSelectColumnListSql("b"));
      sql.append("  from " + this._ufsMap.getTableName() + " a ");
      sql.append(" , " + this._usersMap.getTableName() + " b ");
      // The WHERE clause and the single bound parameter must agree, so both branch on the same
      // null check of id.
      if (this._id != null) {
        sql.append(" WHERE a.pk1 =?");
      } else {
        sql.append(" WHERE a.forummain_pk1 = ?");
      }
      // This comma join condition means a settings row with no matching users row is not returned.
      sql.append(" and a.users_pk1 = b.pk1");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      if (this._id != null) {
        Bb5Util.setId(stmt, 1, this._id);
      } else {
        Bb5Util.setId(stmt, 1, this._forumId);
      }
      return stmt;
    }
  }
  
  /**
   * Join query whose rows hold the unmarshalled objects of each joined map.
   */
  private static class SubscriberQuery
    extends SimpleJoinQuery
  {
    public SubscriberQuery(DbObjectMap map, String alias)
    {
      super(map, alias);
    }
    
    /**
     * Picks the settings and user objects out of one row and attaches the user to the settings. A
     * row with no settings object yields null, and a row without a user leaves the settings
     * unchanged.
     */
    protected Object transformRow(List<Object> objects)
    {
      UserForumSettings ufs = null;
      User user = null;
      for (Object object : objects) {
        if ((object instanceof UserForumSettings)) {
          ufs = (UserForumSettings)object;
        } else if ((object instanceof User)) {
          user = (User)object;
        }
      }
      if ((ufs != null) && (user != null)) {
        ufs.setUser(user);
      }
      return ufs;
    }
  }
  
  public DataList<UserForumSettings> loadAllByCourseId(Id courseId, boolean includeGroups, Connection con)
    throws PersistenceException
  {
    // The connection is required, but this check only runs when assertions are enabled.
    assert (con != null);
    LoadAllByCourseIdQuery query = new LoadAllByCourseIdQuery(courseId, includeGroups);
    _pm.runDbQuery(query, con);
    DataList<UserForumSettings> results = query.getResults();
    return results;
  }
  
  /**
   * Loads settings for every forum in the course's conferences that have no group. When
   * includeGroups is set, it also covers conferences of the course's groups whose set_ind is N.
   */
  private static class LoadAllByCourseIdQuery
    extends DataListSelectQuery<UserForumSettings>
  {
    private Id _courseId = Id.UNSET_ID;
    private boolean _includeGroups = false;
    
    public LoadAllByCourseIdQuery(Id courseId, boolean includeGroups)
    {
      super(new DbBbObjectMapUnmarshaller(UserForumSettingsDbMap.MAP));
      this._courseId = courseId;
      this._includeGroups = includeGroups;
    }
    
    protected Statement prepareStatement(Connection con)
      throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + UserForumSettingsDbMap.MAP.getSelectColumnListSql());
      sql.append("  FROM " + UserForumSettingsDbMap.MAP.getTableName());
      sql.append(" WHERE forummain_pk1 in (");
      sql.append(" SELECT pk1 ");
      sql.append(" FROM ");
      sql.append(ForumDbMap.MAP.getTableName());
      sql.append(" WHERE confmain_pk1 in ( ");
      sql.append("   SELECT a.pk1 ");
      sql.append("   FROM conference_main a ");
      sql.append("   WHERE a.crsmain_pk1 = ? ");
      sql.append("       AND a.groups_pk1 IS NULL ");
      if (this._includeGroups)
      {
        // UNION ALL adds the group conferences to the IN list; the two extra placeholders appear
        // only in this branch.
        sql.append(" UNION ALL ");
        sql.append(" SELECT a.pk1 ");
        sql.append("   FROM conference_main a ");
        sql.append("   WHERE a.crsmain_pk1 = ?");
        sql.append("       AND a.groups_pk1 in ( ");
        sql.append("         SELECT pk1 ");
        sql.append("           FROM groups ");
        sql.append("           WHERE crsmain_pk1 = ?");
        sql.append("               AND set_ind = 'N' )");
      }
      sql.append(" )) ");
      // 1004 and 1007 are the JDBC values for a scroll-insensitive, read-only result set.
      PreparedStatement stmt = con.prepareStatement(sql.toString(), 1004, 1007);
      // Every placeholder takes the same course id: one placeholder without groups, three with
      // them.
      Bb5Util.setId(stmt, 1, this._courseId);
      if (this._includeGroups)
      {
        Bb5Util.setId(stmt, 2, this._courseId);
        Bb5Util.setId(stmt, 3, this._courseId);
      }
      return stmt;
    }
  }
  
  /**
   * Returns the forum ids where this user's role is stored as the BLOCKED string. On
   * PersistenceRuntimeException the error is logged and the ids gathered so far, possibly none,
   * are returned instead of an exception.
   */
  public List<Id> loadBlockedForumIdsByUserId(Id user_id)
  {
    final List<Id> results = new ArrayList<>();
    try
    {
      String sql = "select forummain_pk1 from user_forum_settings where users_pk1=? and forum_role=?";
      JdbcQueryHelper query = new JdbcQueryHelper(sql);
      query.setId(1, user_id);
      // The role value comes from FORUM_ROLE_MAPPING, so the query matches exactly the string the
      // map stores for BLOCKED.
      query.setString(2, UserForumSettingsDbMap.FORUM_ROLE_MAPPING.enumToString(UserForumSettings.ForumRole.BLOCKED));
      
      JdbcQueryHelper.PerRow perRow = new JdbcQueryHelper.PerRow()
      {
        public void row(JdbcQueryHelper theQuery)
        {
          // Each row's first column is read as a Forum id and added to the list captured from the
          // enclosing method.
          results.add(theQuery.getId(1, Forum.DATA_TYPE));
        }
      };
      query.forEach(perRow);
    }
    catch (PersistenceRuntimeException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load blocked forum ids", e);
    }
    return results;
  }
  
  public List<UserForumSettings> loadBySelectQuery(SelectQuery query)
    throws KeyNotFoundException, PersistenceException
  {
    // Runs a caller-built query through the base loader with a null connection.
    return super.loadList(query, null);
  }
  
  public Long loadCountByForum(Id forumId)
    throws KeyNotFoundException, PersistenceException
  {
    // The query is run directly, and its count is read after run returns.
    UserForumSettingCountByForumQuery query = new UserForumSettingCountByForumQuery(forumId);
    query.run();
    return query.getCount();
  }
  
  /**
   * Counts the settings rows of one forum whose user has row status 0 and is available.
   */
  private static class UserForumSettingCountByForumQuery
    extends SelectQuery
  {
    private final Id forumId;
    private long count = 0L;
    
    UserForumSettingCountByForumQuery(Id forumId)
    {
      this.forumId = forumId;
    }
    
    protected Statement prepareStatement(Connection con)
      throws KeyNotFoundException, SQLException
    {
      String sql = "select count(1) from user_forum_settings ufs inner join users u on u.pk1=ufs.users_pk1 where u.row_status=0 and u.available_ind = 'Y' and ufs.forummain_pk1=?";
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      
      Bb5Util.setId(stmt, 1, this.forumId);
      return stmt;
    }
    
    protected void processRow(ResultSet rst)
      throws SQLException
    {
      // count(1) yields a single row, so count ends up as that value; if no row were processed it
      // would stay 0.
      this.count = rst.getLong(1);
      addResult(this.count);
    }
    
    public Long getCount()
    {
      return this.count;
    }
  }
}
