/*
 * Gathers email recipients for a course, a group or group set, a role, or an explicit list of user
 * ids, and builds system-wide address lists. The course and group loaders delegate to
 * UserDbLoaderEx and pass a flag from shouldExcludeByReceiveEmail, which checks whether the
 * current context user holds a role with the privacy-override entitlement in that course, or in
 * the group's course. Those loaders catch persistence failures and return an empty list, while the
 * system-wide address loaders let PersistenceException propagate. The address loaders run select
 * queries whose rows InternetAddressCustomHandler turns into InternetAddress objects with a
 * locale-formatted display name.
 */
package blackboard.platform.email;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.UserEmailView;
import blackboard.persist.user.impl.UserDbLoaderImpl;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.service.impl.NotificationSettingsHelper;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * EmailUserLoaderUtil
 *
 */
public class EmailUserLoaderUtil
{

  /**
   * Loads a list of all available users in the course.
   *  
   * @param courseId
   */
  public static List<UserEmailView> loadByCourseId(Id courseId)
  {
    try
    {
      UserDbLoaderEx userLoader = UserDbLoaderEx.Default_2.getInstance();
      // Passing the course id makes the permission check take its course branch, and a
      // PersistenceException from that check is caught below as well.
      return userLoader.loadAvailableByCourseId(courseId, shouldExcludeByReceiveEmail(courseId, null));
    } catch (PersistenceException e)
    {
      // Failures yield an empty, mutable list rather than null, so callers can iterate the result
      // without a null check.
      return new ArrayList<UserEmailView>();
    }
  }

  public static List<Group> loadGroupsByCourseId(Id courseId)
  {
    try
    {
     GroupDbLoader groupLoader= GroupDbLoader.Default.getInstance();
     // No receive-email flag is involved here; only group availability is applied by the loader.
     return groupLoader.loadAvailableByCourseId(courseId);
    } catch (PersistenceException e)
    {
      return new ArrayList<Group>();
    }
  }

  /**
   * Loads a list of Course Users with Role: STUDENT.
   * 
   * @param courseId
   */
  public static List<UserEmailView> loadStudentsByCourseId(Id courseId)
  {
    return loadAvailableByCourseIdAndRole(courseId, CourseMembership.Role.STUDENT);
  }

  /**
   * Loads a list of all Course Users with the given Entitlement
   * 
   * @param courseId
   * @param entitlement
   */
  public static List<UserEmailView> loadUsersByCourseIdAndRoleEntitlement(Id courseId, String entitlement)
  {
    try
    {
      UserDbLoaderEx userLoader = UserDbLoaderEx.Default_2.getInstance();
      List<UserEmailView> userList = new ArrayList<UserEmailView>();

      List<CourseRole> allRolesWithEntitlement = CourseRoleDbLoader.Default.getInstance().loadWithEntitlement(entitlement);
      // The flag depends only on the course and the current user, not on the role, so it is
      // computed once before the loop.
      boolean excludeByReceiveEmail = shouldExcludeByReceiveEmail(courseId, null);
      for (CourseRole cr : allRolesWithEntitlement)
      {
        // Each entitled role is queried separately and the results are appended in role order with
        // no de-duplication across roles.
        userList.addAll(userLoader.loadAvailableByCourseIdAndRole(courseId, CourseMembership.Role.fromIdentifier(cr.getIdentifier()), excludeByReceiveEmail));
      }
      return userList;
    } catch (PersistenceException e)
    {
      return new ArrayList<UserEmailView>();
    }
  }

  /**
   *  Loads a list of all Course Users with a role that implies instructor priviliges 
   * 
   * @param courseId
   */
  public static List<UserEmailView> loadInstructorsByCourseId(Id courseId)
  {
    try
    {
      UserDbLoaderEx userLoader = UserDbLoaderEx.Default_2.getInstance();
      List<UserEmailView> userList = new ArrayList<UserEmailView>();

      List<CourseRole> allInstructorRoles = CourseRoleDbLoader.Default.getInstance().loadAllInstructorRoles();
      // Same pattern as the entitlement loader: one permission check, then one query per
      // instructor role, with the results concatenated.
      boolean excludeByReceiveEmail = shouldExcludeByReceiveEmail(courseId, null);
      for (CourseRole ir : allInstructorRoles)
      {
        userList.addAll(userLoader.loadAvailableByCourseIdAndRole(courseId, CourseMembership.Role.fromIdentifier(ir.getIdentifier()), excludeByReceiveEmail));
      }
      return userList;
    } catch (PersistenceException e)
    {
      return new ArrayList<UserEmailView>();
    }
  }

  /**
   * Loads a list of Course Users with Role: TEACHING_ASSISTANT.
   * 
   * @param courseId
   */
  public static List<UserEmailView> loadTasByCourseId(Id courseId)
  {
    return loadAvailableByCourseIdAndRole(courseId, CourseMembership.Role.TEACHING_ASSISTANT);
  }

  /**
   * Loads a list of Course Users with Role: OBSERVER.
   * 
   * @param courseId
   */
  public static List<UserEmailView> loadObserversByCourseId(Id courseId)
  {
    try
    {
      // The cast is needed because loadAvailableObserversByCourseId is called on the
      // implementation type, and only PersistenceException is caught here. Unlike the other course
      // loaders, no receive-email flag is passed.
      UserDbLoaderImpl userLoader = (UserDbLoaderImpl) UserDbLoader.Default.getInstance();
      return userLoader.loadAvailableObserversByCourseId(courseId);
    } catch (PersistenceException e)
    {
      return new ArrayList<UserEmailView>();
    }
  }

  /**
   * Loads a list of available Course Users with the given role.
   * 
   * @param courseId
   * @param role
   */
  public static List<UserEmailView> loadAvailableByCourseIdAndRole(Id courseId, CourseMembership.Role role)
  {
    try
    {
      UserDbLoaderEx userLoader = UserDbLoaderEx.Default_2.getInstance();
      return userLoader.loadAvailableByCourseIdAndRole(courseId, role, shouldExcludeByReceiveEmail(courseId, null));
    } catch (PersistenceException e)
    {
      return new ArrayList<UserEmailView>();
    }
  }

  /**
   * Loads the users of a group, or of all groups in a group set.
   * 
   * @param groupId
   */
   public static List<UserEmailView> loadByGroupOrGroupSet(Id groupId)
  {
	  
        try
       {
    	   	// Every exception is caught below, so a failure loading the group or any child group
    	   	// yields an empty list rather than partial results.
    	   	Group group = GroupDAO.get().loadById(groupId);
    	   	List<UserEmailView> listOfUsers = new ArrayList<UserEmailView>();
    	   	// For a group set, the members of each child group are appended in order with no
    	   	// de-duplication, so a user in two child groups appears twice.
    	   	if(group.isGroupSet()){ 
    	   		
    	   		List<Group> subGroups = group.loadSetGroups();
    	   		
    	   		if (null != subGroups && !subGroups.isEmpty()) {
    	   			for (Group g : subGroups) {		   
    	   				// Going through loadByGroupId means the receive-email permission check
    	   				// runs again for each child group, using that group's course.
    	   				List<UserEmailView> listOfUsersInGroup = loadByGroupId(g.getId());
    	   				if(null != listOfUsersInGroup && !listOfUsersInGroup.isEmpty()) {
    	   					for(UserEmailView u : listOfUsersInGroup)
    	   					{
    	   						listOfUsers.add(u);
    	   					}
    	   				}	
    	   			}
    	   		}	
    	   		// A set with no child groups returns an empty list, not the set's own members.
    	   		return listOfUsers; 
    	   	}
    	   	return loadByGroupId(groupId);
         
        	
        } catch (Exception e)
       {
         return new ArrayList<UserEmailView>();
        } 	
       
  }
  
  /**
   * Loads the available users of a group.
   * 
   * @param groupId
   */
  public static List<UserEmailView> loadByGroupId(Id groupId)
  {
        try
      {
        UserDbLoaderEx userLoader = UserDbLoaderEx.Default_2.getInstance();
        
        // The course id is null, so the check takes the group branch and loads the group to find
        // its course.
        boolean excludeByReceiveEmail = shouldExcludeByReceiveEmail(null, groupId);
        return userLoader.loadAvailableForEmailByGroupId(groupId, excludeByReceiveEmail);
      } catch (Exception e)
      {
        return new ArrayList<UserEmailView>();
      }  
  }
  
  /**
   * Loads the available users of a group given as an id string.
   * 
   * @param groupIdStr
   */
  public static List<UserEmailView> loadByGroupId(String groupIdStr)
  {
        try
      {
        // An unparseable id string ends in the catch below and gives an empty list.
        Id groupId = Id.generateId(Group.DATA_TYPE, groupIdStr);
        return loadByGroupId(groupId);
      } catch (Exception e)
      {
        return new ArrayList<UserEmailView>();
      }  
  }

  /**
   * Loads a list of Course Users with their Ids included in the given list
   * 
   * @param strUserIds
   * @param courseId
   */
  public static List<UserEmailView> loadByUserIds(List<String> strUserIds, Id courseId)
  {
    List<Id> userIds = new ArrayList<Id>();
    for (String strId : strUserIds)
    {
      try
      {
        // Strings that fail to parse are dropped silently, so three strings with one bad entry
        // give two Ids.
        userIds.add(Id.generateId(User.DATA_TYPE, strId));
      } catch (PersistenceException e)
      { /* skip */
      }
    }
    return loadByIdOfUsers(userIds, courseId);
  }

  /**
   * Loads a list of Course Users with their Ids included in the given list
   * 
   * @param userIds
   * @param courseId
   */
  public static List<UserEmailView> loadByIdOfUsers(List<Id> userIds, Id courseId)
  {
    List<UserEmailView> listOfUsers = new ArrayList<UserEmailView>();
    for (Id id : userIds)
    {
      try
      {
        UserDbLoaderEx userLoader = UserDbLoaderEx.Default_2.getInstance();
        // The permission check is re-run for every id, repeating the role and membership queries,
        // although its result cannot change within the loop. A null result means the user is not
        // loadable as available in the course and is skipped.
        UserEmailView user = userLoader.loadAvailableByIdAndCourseId(id, courseId, shouldExcludeByReceiveEmail(courseId, null));
        if (null != user)
          listOfUsers.add(user);
      } catch (Exception e)
      {
        // A failure for one id skips only that user; the rest are still loaded.
        continue;
      }
    }
    return listOfUsers;
  }

  /**
   * Loads a list of internet addresses for all available users
   * 
   * @throws PersistenceException
   */
  public static List<InternetAddress> loadSystemAvailableInternetAddresses() throws PersistenceException
  {
    InternetAddressCustomHandler handler = new InternetAddressCustomHandler();
    // The query reads only the filtered columns, and it is not limited by course membership, so
    // any user with row status 0 who is available is returned.
    SimpleSelectQuery query = new SimpleSelectQuery(getFilteredMap(), handler);
    query.addWhere("RowStatus", 0);
    query.addWhere("IsAvailable", Boolean.TRUE);
    query.run();
    return handler.getAddresses();
  }

  /**
   * loads a list of addresses for the users of the given role
   * 
   * @param role
   * @throws PersistenceException
   */
  public static List<InternetAddress> loadSystemAvailableInternetAddressesByRole(CourseMembership.Role role) throws PersistenceException
  {
    InternetAddressCustomHandler handler = new InternetAddressCustomHandler();
    // Unlike the system-wide loader, this query joins course memberships, so only users holding
    // the role in some available course are returned.
    LoadAvailableByRoleQuery query = new LoadAvailableByRoleQuery(role, handler);
    query.run();
    return handler.getAddresses();
  }

  /**
   * loads a list of addresses for the users having an instructor role
   * 
   * @throws PersistenceException
   */
  public static List<InternetAddress> loadSystemAvailableInternetAddressesForInstructors() throws PersistenceException
  {
    List<InternetAddress> addList = new ArrayList<InternetAddress>();

    List<CourseRole> allInstructorRoles = CourseRoleDbLoader.Default.getInstance().loadAllInstructorRoles();
    // One query runs per instructor role and results are concatenated, so a user holding two
    // different instructor roles appears once for each role.
    for (CourseRole ir : allInstructorRoles)
    {
      InternetAddressCustomHandler handler = new InternetAddressCustomHandler();
      LoadAvailableByRoleQuery query = new LoadAvailableByRoleQuery(CourseMembership.Role.fromIdentifier(ir.getIdentifier()), handler);
      query.run();
      addList.addAll(handler.getAddresses());
    }
    return addList;
  }

  /**
   * Loads Internet Address designated by the system admin for the notification's from set up
   * 
   * @throws AddressException
   */
  public static InternetAddress loadSystemAdminDesignateInternetAddress() throws AddressException
  {
	  InternetAddress address; 
	  
	  NotificationGeneralSetting emailAddressGeneralSetting = NotificationSettingsHelper.getGeneralSetting(
	        NotificationGeneralSetting.AdminAttribute.EMAIL_ADDRESS, NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);

	  // An admin-level notification setting with a non-empty value wins; otherwise the system
	  // admin email is used.
	  String emailFromStr = ( (emailAddressGeneralSetting != null) && (StringUtil.notEmpty(emailAddressGeneralSetting.getAttributeValue())) ) ?
               emailAddressGeneralSetting.getAttributeValue() : GeneralUtil.getSystemAdminEmail();
               
		address = AddressUtil.getValidAddress(emailFromStr);          
		return address;

  }

  private final static FilteredDbObjectMap getFilteredMap()
  {
    // The map is limited to the columns the handler reads, the email and the name parts, plus the
    // id.
    String[] fields = new String[]
    { "Email", "UserName", "GivenName", "FamilyName", "id", "Title", "MiddleName", "OtherName", "Suffix" };
    FilteredDbObjectMap map = new FilteredDbObjectMap(UserDbMap.MAP, fields);
    return map;
  }

  /**
   * Custom Handler for returned list of internet addresses
   */
  private static class InternetAddressCustomHandler implements UnmarshallSelectQuery.CustomResultHandler
  {
    private List<InternetAddress> internetAddresses = null;

    /**
     * Constructor
     */
    public InternetAddressCustomHandler()
    {
      // Each handler starts with its own list, and every processed row may add one address to it.
      internetAddresses = new ArrayList<InternetAddress>();
    }

    @Override
    public void process(Container container, ResultSet rst) throws SQLException
    {
      // These names are resolved on every row, since process is called per result row.
      String USER_EMAIL_ALIAS_COL = UserDbMap.MAP.getMapping("Email").getColumns()[0];
      String USER_GIVENNAME_ALIAS_COL = UserDbMap.MAP.getMapping("GivenName").getColumns()[0];
      String USER_FAMILYNAME_ALIAS_COL = UserDbMap.MAP.getMapping("FamilyName").getColumns()[0];
      String USER_TITLE_ALIAS_COL = UserDbMap.MAP.getMapping("Title").getColumns()[0];
      String USER_MIDDLENAME_ALIAS_COL = UserDbMap.MAP.getMapping("MiddleName").getColumns()[0];
      String USER_OTHERNAME_ALIAS_COL = UserDbMap.MAP.getMapping("OtherName").getColumns()[0];
      String USER_SUFFIX_ALIAS_COL = UserDbMap.MAP.getMapping("Suffix").getColumns()[0];

      // when two or more tables are joined then the search results need to reference the column with
      // the object and alias name
      try
      {
        // Only the email column is probed; if it is missing, all seven names switch together to
        // the alias-prefixed form built with "u", which matches USER_TABLE_ALIAS in
        // LoadAvailableByRoleQuery.
        rst.findColumn(USER_EMAIL_ALIAS_COL);
      } catch (SQLException sqe)
      {
        USER_EMAIL_ALIAS_COL = MappingUtils.buildColumnAlias("u", UserDbMap.MAP.getMapping("Email").getColumns()[0]);
        USER_GIVENNAME_ALIAS_COL = MappingUtils.buildColumnAlias("u", UserDbMap.MAP.getMapping("GivenName").getColumns()[0]);
        USER_FAMILYNAME_ALIAS_COL = MappingUtils.buildColumnAlias("u", UserDbMap.MAP.getMapping("FamilyName").getColumns()[0]);
        USER_TITLE_ALIAS_COL = MappingUtils.buildColumnAlias("u", UserDbMap.MAP.getMapping("Title").getColumns()[0]);
        USER_MIDDLENAME_ALIAS_COL = MappingUtils.buildColumnAlias("u", UserDbMap.MAP.getMapping("MiddleName").getColumns()[0]);
        USER_OTHERNAME_ALIAS_COL = MappingUtils.buildColumnAlias("u", UserDbMap.MAP.getMapping("OtherName").getColumns()[0]);
        USER_SUFFIX_ALIAS_COL = MappingUtils.buildColumnAlias("u", UserDbMap.MAP.getMapping("Suffix").getColumns()[0]);
      }

      String email = rst.getString(USER_EMAIL_ALIAS_COL);
      String givenName = rst.getString(USER_GIVENNAME_ALIAS_COL);
      String familyName = rst.getString(USER_FAMILYNAME_ALIAS_COL);
      String title = rst.getString(USER_TITLE_ALIAS_COL);
      String middleName = rst.getString(USER_MIDDLENAME_ALIAS_COL);
      String otherName = rst.getString(USER_OTHERNAME_ALIAS_COL);
      String suffix = rst.getString(USER_SUFFIX_ALIAS_COL);

      // The display name uses the current locale's short name format, built from all six name
      // parts.
      String personal = LocaleManagerFactory.getInstance().getLocale()
          .formatName(givenName, middleName, familyName, title, otherName, suffix, BbLocale.Name.SHORT);

      try
      {
        // A row whose email cannot be parsed, or whose display name cannot be set, is dropped and
        // processing continues with the next row.
        InternetAddress ia = new InternetAddress(email);
        ia.setPersonal(personal);
        internetAddresses.add(ia);
      } catch (Exception e)
      {
        // if cannot construct a valid internet address, then continue
      }
    }

    public List<InternetAddress> getAddresses()
    {
      // Returns the handler's own list, not a copy.
      return internetAddresses;
    }
  }

  /**
   * SelectQuery to load all available users in the system for the desired role
   */
  private static class LoadAvailableByRoleQuery extends UnmarshallSelectQuery
  {
    /**
     * The DEFAULT value is always replaced by the constructor argument.
     */
    CourseMembership.Role _role = CourseMembership.Role.DEFAULT;
    DbObjectMap _map = getFilteredMap();

    /**
     * This alias must match the "u" prefix that InternetAddressCustomHandler falls back to when
     * the plain column names are missing.
     */
    private static final String USER_TABLE_ALIAS = "u";

    /**
     * 
     * @param role
     * @param handler
     */
    private LoadAvailableByRoleQuery(CourseMembership.Role role, UnmarshallSelectQuery.CustomResultHandler handler)
    {
      _role = role;
      setCustomResultHandler(handler);
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_map, USER_TABLE_ALIAS);
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws PersistenceException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      // DISTINCT collapses a user who holds the same role in several courses into one row.
      sql.append("SELECT DISTINCT " + _map.getSelectColumnListSql(USER_TABLE_ALIAS));
      sql.append(" FROM " + UserDbMap.MAP.getTableName() + " " + USER_TABLE_ALIAS + ", " + CourseMembershipDbMap.MAP.getTableName() + " cu, "
          + CourseDbMap.MAP.getTableName() + " c");
      // Users are joined to memberships on both key columns, pk1 and sos_id_pk2.
      sql.append(" WHERE " + USER_TABLE_ALIAS + ".pk1 = cu.users_pk1");
      sql.append("       AND " + USER_TABLE_ALIAS + ".sos_id_pk2 = cu.users_sos_id_pk2");
      sql.append("       AND c.pk1 = cu.crsmain_pk1");
      // The guest account is excluded, and the user, the membership and the course must each have
      // row status 0 and be available.
      sql.append("       AND " + USER_TABLE_ALIAS + ".user_id <> 'guest'");
      sql.append("       AND " + USER_TABLE_ALIAS + ".row_status = 0");
      sql.append("       AND " + USER_TABLE_ALIAS + ".available_ind = 'Y'");
      sql.append("       AND cu.row_status = 0");
      sql.append("       AND cu.available_ind = 'Y'");
      sql.append("       AND c.row_status = 0");
      sql.append("       AND c.available_ind = 'Y'");
      sql.append("       AND cu.role = ?");
      sql.append(" ORDER BY " + USER_TABLE_ALIAS + ".user_id");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The single placeholder, the role, is bound to the role's identifier string.
      DbUtil.setNString(_bbDatabase, stmt, 1, _role.getIdentifier());
      return stmt;
    }
  }

  /**
   * Users without the privacy override entitlement in the course get the receive-email filter applied.
   * 
   * @param courseId
   * @param groupId
   * @throws PersistenceException 
   */
  private static boolean shouldExcludeByReceiveEmail(Id courseId, Id groupId) throws PersistenceException
  {
    // A non-null course id takes precedence, and the group id is then ignored.
    if (null != courseId)
    {
      // True means the caller does not hold the override entitlement, so the receive-email filter
      // is applied.
      return !hasCourseInstructorPermission(courseId);
    }
    return !hasGroupInstructorPermission(groupId);
  }
  
  public static boolean hasCourseInstructorPermission(Id courseId) throws PersistenceException
  {
    // The current user comes from the thread's platform context, so the result depends on who is
    // making the request.
    Context context = ContextManagerFactory.getInstance().getContext();
    Id currentUserId = context.getUserId();

    List<CourseRole> allRolesWithEntitlement = CourseRoleDbLoader.Default.getInstance().loadWithEntitlement("course.email.override.privacy.VIEW");
    List<String> allRolesIdent = new ArrayList<String>();
    if (allRolesWithEntitlement != null) {
      for (CourseRole cr : allRolesWithEntitlement) {
        allRolesIdent.add(cr.getIdentifier());
      }
    }

    CourseMembershipDbLoader courseLoader = CourseMembershipDbLoader.Default.getInstance();

    // All of the current user's memberships are loaded and then scanned for the given course; no
    // membership or no entitled role gives false.
    List<CourseMembership> memberships = courseLoader.loadByUserId(currentUserId);

    for (CourseMembership membership : memberships) {
      // A match requires the given course id and a role identifier found among the roles that
      // carry the override entitlement.
      if (membership.getCourseId().equals(courseId) && allRolesIdent.contains(membership.getRole().getDbRole().getIdentifier())) {
        return true;
      }
    }
    return false;
  }
  
  private static boolean hasGroupInstructorPermission(Id groupId) throws PersistenceException
  {
    // A group's permission is the permission in its owning course.
    Group group = GroupDAO.get().loadById(groupId);
    return hasCourseInstructorPermission(group.getCourseId());
  }
  
}
