package blackboard.platform.security.impl;

import blackboard.base.BbList;
import blackboard.data.BbObject;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.Organization;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.query.SimpleDbMappingQueryContext;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.persist.user.impl.UserDbLoaderImpl;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.impl.SimpleCriteria;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainAdminView;
import blackboard.platform.security.DomainCollection;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.DomainStatistics;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.impl.SystemRoleDbMap;
import blackboard.portal.data.Module;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DomainManagerImpl implements DomainManager
{
  private final DomainDAO _domainDao = DomainDAO.get();
  private final DomainAdminDAO _domainAdminDao = DomainAdminDAO.get();

  public List<Domain> getDomains(boolean excludeManual) throws PersistenceException
  {
    return _domainDao.getDomains(excludeManual);
  }

  public List<DomainStatistics> getDomainStatistics(boolean excludeManual) throws PersistenceException
  {
    return _domainDao.getDomainStatistics(excludeManual);
  }

  public Domain saveDomain(String pk,
                           String name,
                           String batchUid,
                           String description) throws PersistenceException
  {
    Domain domain = new Domain();
    // An empty pk leaves the id unset, so the DAO treats the domain as new.
    if (StringUtil.notEmpty(pk))
    {
      Id id = Id.generateId(Domain.DATA_TYPE, pk);
      domain.setId(id);
    }

    domain.setBatchUid(batchUid);
    domain.setName(name);
    domain.setDescription(description);

    _domainDao.persistLightweight(domain);

    return domain;
  }

  public void saveDomain(Domain domain) throws PersistenceException
  {
    _domainDao.persist(domain);
  }

  public void removeDomain(Domain domain) throws PersistenceException
  {
    removeDomainById(domain.getId());
  }

  public void removeDomains(String[] ids) throws PersistenceException
  {
    // Each string is turned into a domain id and deleted one by one. An earlier delete is not
    // undone if a later one fails.
    for (String idStr : ids)
    {
      Id id = Id.generateId(Domain.DATA_TYPE, idStr);
      removeDomainById(id);
    }
  }

  private void removeDomainById(Id id)
  {
    _domainDao.deleteById(id);
  }

  public Domain getDomain(String id) throws PersistenceException
  {
    Id domainId = Id.generateId(Domain.DATA_TYPE, id);
    return getDomain(domainId);
  }

  private Domain getDomain(Id id)
  {
    Domain domain = null;
    try
    {
      // A missing domain gives null rather than an exception.
      domain = _domainDao.loadById(id);
    }
    catch (KeyNotFoundException e) {/*do nothing*/}

    return domain;
  }

  public boolean domainExists(String batchUid) throws PersistenceException
  {
    return _domainDao.domainExists(batchUid);
  }

  public Domain getDomainByBatchUid(String batchUid) throws PersistenceException
  {
    return _domainDao.getDomainByBatchUid(batchUid);
  }


  public Domain getDefaultDomain() throws PersistenceException
  {
    return _domainDao.getDefaultDomain();
  }
  /**
   * Creates/updates the domain admin view object that dictates who has
   * access to what and how much access they have. The current roles of
   * each user for the domain are removed before the new ones are saved.
   *
   * @param domainPk the primary key of the domain.
   * @param usernames the usernames of the users to save.
   * @param roleIds the system role IDs to be saved in the
   * domain_admin table and related to the usernames argument list.
   * @throws PersistenceException
   */
  public void saveDomainAdminView(String domainPk,
                                  String[] usernames,
                                  String[] roleIds) throws PersistenceException
  {
    saveDomainAdminView(domainPk, usernames, null, roleIds);
  }

  /**
   * Creates/updates the domain admin view object that dictates who has
   * access to what and how much access they have. The current roles of
   * the user for the domain are removed before the new ones are saved.
   *
   * @param domainPk the primary key of the domain.
   * @param user the user.
   * @param roleIds the system role IDs to be saved in the
   * domain_admin table for the user.
   * @throws PersistenceException
   */
  public void saveDomainAdminView(String domainPk,
                                  User user,
                                  String[] roleIds) throws PersistenceException
  {
    Domain domain = getDomain(domainPk);
    saveDomainAdminView(domain, user, null, roleIds);
  }

  /**
   * Creates/updates the domain admin view object that dictates who has
   * access to what and how much access they have. The current roles of
   * each user for the domain are removed before the new ones are saved.
   *
   * @param domainPk the primary key of the domain.
   * @param usernames the usernames of the users to save.
   * @param primaryRoleId the system role ID to set on each user.
   * A null or blank value leaves the user's system role unchanged.
   * @param secondaryRoleIds the system role IDs to be saved in the
   * domain_admin table and related to the usernames argument list.
   * @throws PersistenceException
   */
  public void saveDomainAdminView(String domainPk,
                                  String[] usernames,
                                  String primaryRoleId,
                                  String[] secondaryRoleIds) throws PersistenceException
  {
    Domain domain = getDomain(domainPk);

    for (String username : usernames) {

      // Usernames are trimmed before lookup, so " jdoe " and "jdoe" load the same user.
      User user = UserDbLoader.Default.getInstance().loadByUserName(username.trim());
      saveDomainAdminView(domain, user, primaryRoleId, secondaryRoleIds);
    }
  }
  /**
   * Creates/updates the domain admin view object within a transaction.
   *
   * @param domain the domain.
   * @param user the user.
   * @param primaryRoleId the system role ID to set on the user.
   * A null or blank value leaves the user's system role unchanged.
   * @param secondaryRoleIds the system role IDs to be saved in the
   * domain_admin table for the user.
   * @throws PersistenceException
   */
  private void saveDomainAdminView(Domain domain, User user,
                                   String primaryRoleId,
                                   String[] secondaryRoleIds) throws PersistenceException
  {
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      // The user update and the domain_admin rows go through one named transaction.
      connMgr.performTransaction(new DatabaseTransaction("DomainManagerImpl.saveDomainAdminView")
      {
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          saveDomainAdminView(domain, user, primaryRoleId, secondaryRoleIds, con);
        }
      });
    }
    catch (ValidationException e) {
      // rare as we just save the system role ID for the user
      throw new PersistenceException(e);
    }
  }

  /**
   * Creates/updates the domain admin view object using the given connection.
   *
   * @param domain the domain.
   * @param user the user.
   * @param primaryRoleId the system role ID to set on the user.
   * A null or blank value leaves the user's system role unchanged.
   * @param secondaryRoleIds the system role IDs to be saved in the
   * domain_admin table for the user.
   * @param con the database connection for transaction chaining.
   * @throws PersistenceException
   * @throws ValidationException when the updated user doesn't validate.
   */
  private void saveDomainAdminView(Domain domain, User user,
                                   String primaryRoleId,
                                   String[] secondaryRoleIds,
                                   Connection con) throws ValidationException, PersistenceException
  {
    // The user is persisted only when a non-blank primary role differs from the current one,
    // ignoring case.
    if (StringUtil.notEmpty(primaryRoleId) && !primaryRoleId.equalsIgnoreCase(user.getSystemRoleIdentifier()))
    {
      user.setSystemRoleIdentifier(primaryRoleId);
      UserDbPersister.Default.getInstance().persist(user, con);
    }

    // start clean, removing each role for the user for this domain
    _domainAdminDao.deleteByDomainIdAndUserId(domain.getId(), user.getId());


    // persist the secondary roles in the domain_admin table.
    for (String role : secondaryRoleIds)
    {
      // Blank entries in the role array are skipped, so an array of blanks leaves the user with no
      // domain_admin rows.
      if (!StringUtil.isEmpty(role))
      {
        DomainAdmin domainAdmin = new DomainAdmin();
        domainAdmin.setDomainId(domain.getId());
        domainAdmin.setRole(role);
        domainAdmin.setUserId(user.getId());

        _domainAdminDao.persist(domainAdmin);
      }
    }
  }

  /**
   * This method returns a List of DomainAdminView objects for the
   * SystemRoles assigned to the administrators of a domain.
   *
   * @param domainId the domain's primary key.
   * @return a List of DomainAdminViews of administrators
   * for a domain.
   * @throws PersistenceException
   */
  public List<DomainAdminView> getDomainAdminViewList(String domainId)
      throws PersistenceException
  {
    Domain domain = getDomain(domainId);
    // The id is rebuilt from the string rather than taken from the loaded domain.
    Id id = Id.generateId(Domain.DATA_TYPE, domainId);
    DomainAdminViewQuery query = new DomainAdminViewQuery(id, domain.getIsDefault());
    query.run();

    return new ArrayList<DomainAdminView>(query.getDomainAdminViewList());
  }

  /**
   * Retrieve a view of the administrative rights for a user on a domain.
   * The user is identified by the parameter <code>username</code>, the username.
   *
   * @param username the username of user.
   * @param domainPk the domain's primary key.
   * @return the domain admin.
   * @throws PersistenceException if an error happens retrieving the administrator.
   */
  public DomainAdminView getDomainAdminView(String username, String domainPk)
    throws PersistenceException
  {
    Domain domain = getDomain(domainPk);
    Id id = Id.generateId(Domain.DATA_TYPE, domainPk);

    DomainAdminViewQuery query = new DomainAdminViewQuery(id, username, domain.getIsDefault());
    query.run();
    return query.getDomainAdminView(username);
  }

  /**
   * Get the number of domains the user with the specified
   * id is an admin for.
   *
   * @param userId the id of the user.
   * @return the number of domains for which the identified user is a
   * domain admin.
   * @throws PersistenceException if an error happens reading the database.
   */
  public int getAdministeredDomainCount(Id userId) throws PersistenceException
  {
    return _domainAdminDao.getAdministeredDomainCount(userId);
  }

  public List<SystemRole> getDefaultDomainRolesForUser(String username) throws PersistenceException
  {
    DefaultDomainRolesForUserQuery query = new DefaultDomainRolesForUserQuery(username);
    query.run();

    return new QueryLoader<SystemRole>().getResults(query);
  }

  public void setDefaultDomainRolesForUserListToContext(List<User> users) throws PersistenceException
  {
    // A null or empty list leaves the context untouched. This also avoids building an IN clause
    // with no ids.
    if (users != null && users.size() > 0)
    {
      Context context = ContextManagerFactory.getInstance().getContext();
      List<Id> userIds = users.stream().map(BbObject::getId).collect(Collectors.toList());
      DefaultDomainRolesForUserListQuery query = new DefaultDomainRolesForUserListQuery(userIds);
      query.run();
      Map<Id, List<Id>> map = query.getUserIdSystemRoleIdsMap();
      // Each user's role id list is stored under the user id followed by SYSTEM_ROLES_SUFFIX. The
      // shared role objects go under SYSTEM_ROLE_KEY, and both keys must match what
      // getCachedDefaultDomainRoles reads.
      map.forEach((k, v) -> context.setAttribute(k + SYSTEM_ROLES_SUFFIX, v));
      context.setAttribute(SYSTEM_ROLE_KEY, query.getSystemRoles());
    }
  }

  public List<SystemRole> getCachedDefaultDomainRoles(User user)
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    List<SystemRole> matchingRoles = null;
    // Null means this user was not cached. An empty list means the user was cached but has no
    // roles.
    List<Id> systemRoleIds = (List<Id>)context.getAttribute(user.getId() + SYSTEM_ROLES_SUFFIX);
    if (systemRoleIds != null)
    {
      matchingRoles = new ArrayList<>();
      List<SystemRole> cachedSystemRoles = (List<SystemRole>)context.getAttribute(SYSTEM_ROLE_KEY);
      // The result follows the order of the cached ids. Ids with no matching role object are
      // dropped.
      for (Id srId : systemRoleIds)
      {
        for (SystemRole cachedSystemRole : cachedSystemRoles)
        {
          if (cachedSystemRole.getId().equals(srId))
          {
            matchingRoles.add(cachedSystemRole);
            break;
          }
        }
      }
    }
    return matchingRoles;
  }

  public List<DomainAdmin> getUserDomainAdmins(Id userId) throws PersistenceException
  {
    return getUserDomainAdmins(userId, false);
  }

  public List<DomainAdmin> getUserDomainAdmins(Id userId, boolean isManual) throws PersistenceException
  {
    List<DomainAdmin> admins = new ArrayList<DomainAdmin>();
    // An unset user id yields an empty list without touching the database.
    if (userId.isSet())
    {
      if (!isManual)
      {
        DomainAdmin defaultAdmin = new DomainAdmin();
        // This synthetic entry stands for the user's own system role, with admin id 0 and domain
        // id 1. It is added only when manual domains are not requested.
        defaultAdmin.setId(PkId.generateId(DomainAdmin.DATA_TYPE, 0L));
        defaultAdmin.setDomainId(PkId.generateId(Domain.DATA_TYPE, 1L));

        User user = UserDbLoaderImpl.Default_2.getInstance().loadById(userId);
        defaultAdmin.setRole(user.getSystemRoleIdentifier());
        admins.add(defaultAdmin);
      }
      admins.addAll(_domainAdminDao.getUserDomainAdmins(userId, isManual));
    }
    return admins;
  }
  /**
   * Remove the specified domain admin.
   *
   * @param domainId the domain id.
   * @param userId the user id.
   * @throws PersistenceException if an error happens persisting to the database.
   * @throws ValidationException if the changes to the admin user are invalid.
   */
  private void removeDomainAdmin(Id domainId, Id userId) throws PersistenceException, ValidationException
  {
    Domain domain = getDomain(domainId);
    // Only the default domain ties admin rights to the user's own system role, so only there is
    // that role reset.
    if (domain.getIsDefault())
    {
      // in the default domain an administrative system role on the user
      // is reset to none.
      User user = UserDbLoader.Default.getInstance().loadById(userId);
      // Users with one of the four non-admin roles keep their role. Any other role is reset to
      // none.
      if (isAdminSystemRole(user.getSystemRoleIdentifier()))
      {
        user.setSystemRole(User.SystemRole.NONE);
        UserDbPersister.Default.getInstance().persist(user);
      }
    }

    _domainAdminDao.deleteByDomainIdAndUserId(domainId, userId);
  }

  private boolean isAdminSystemRole(String id)
  {
    // This is true for every identifier except the four listed, including unknown ones. A null id
    // throws here.
    return !id.equals(SystemRole.Ident.Integration.getIdentifier()) &&
      !id.equals(SystemRole.Ident.Guest.getIdentifier()) &&
      !id.equals(SystemRole.Ident.User.getIdentifier()) &&
      !id.equals(SystemRole.Ident.Observer.getIdentifier());
  }

  /**
   * Remove the specified domain admins.
   *
   * @param domainPk the domain PK.
   * @param ids the admin ids to remove.
   * @throws PersistenceException if an error happens persisting to the database.
   * @throws ValidationException if the changes to the admin user are invalid.
   */
  public void removeDomainAdmins(String domainPk, String[] ids) throws PersistenceException, ValidationException
  {
    Id domainId = Id.generateId(Domain.DATA_TYPE, domainPk);

    // Each id is a user primary key, and each user is removed from the same domain in turn.
    for (String idStr : ids)
    {
      Id userId = Id.generateId(User.DATA_TYPE, idStr);
      removeDomainAdmin(domainId, userId);
    }
  }

  public List<Domain> getDomainsForSystemRole(SystemRole sr) throws PersistenceException
  {
    DomainsForSystemRoleQuery query = new DomainsForSystemRoleQuery(sr);
    query.run();

    return new QueryLoader<Domain>().getResults(query);
  }

  public List<Domain> getDomainsForObject(Identifiable obj) throws PersistenceException
  {
    DomainCollection.Type type;
    if (obj instanceof Organization)
    {
      type = DomainCollection.Type.Organization;
    }
    else if (obj instanceof Course)
    {
      Course crs = (Course)obj;
      // Community courses are looked up through the organization collection, not the course
      // collection.
      if (crs.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
      {
        type = DomainCollection.Type.Organization;
      }
      else
      {
        type = DomainCollection.Type.Course;
      }
    }
    else if (obj instanceof User)
    {
      type = DomainCollection.Type.User;
    }
    else if (obj instanceof Module)
    {
      type = DomainCollection.Type.Module;
    }
    else if (obj instanceof Tab)
    {
      type = DomainCollection.Type.Tab;
    }
    else if (obj instanceof TabGroup)
    {
      type = DomainCollection.Type.TabGroup;
    }
    else
    {
      // Unrecognised object types pass a null collection type to the DAO.
      type = null;
    }
    return _domainDao.getDomainsForObject(obj.getId(), type);
  }

  public List<SystemRole> getEffectiveRoles(Id userId, Identifiable obj) throws PersistenceException
  {
    return getEffectiveRoles(getUserDomainAdmins(userId), obj);
  }

  public List<SystemRole> getEffectiveRoles(List<DomainAdmin> admins, Identifiable obj) throws PersistenceException
  {
    // With no admins there is nothing to match, so the domain lookup is skipped.
    if(CollectionUtils.isEmpty(admins))
    {
      return Collections.emptyList();
    }
    List<SystemRole> roles = new ArrayList<SystemRole>();
    List<Domain> domains = getDomainsForObject(obj);
    for(Domain domain : domains)
    {
      for(DomainAdmin admin : admins)
      {
        // A role is added once for each domain of the object that the admin belongs to, so the
        // same role can appear more than once.
        if(admin.getDomainId().equals(domain.getId()))
        {
          roles.add(admin.getSystemRole());
        }
      }
    }
    return roles;
  }

  //////////////////////////////////////////
  //       Query/QueryProvider
  /////////////////////////////////////////
  /**
   * This DomainAdminViewQuery is an extension of
   * {@link SelectQuery} to query user first & last names
   * and pk1 of system role for a given domain_pk1.
   * The purpose is to obtain the necessary data to instantiate a domain
   * administrator, which is represented a user and a system role.
   */
  private static class DomainAdminViewQuery extends SelectQuery
  {
    private final Id _domainId;
    private String _username = null;
    private boolean _isDefault = false;
    private Map<String, DomainAdminView> _adminList = new HashMap<String, DomainAdminView>();

    /**
     * Creates an object of domainId
     *
     * @param domainId
     */
    DomainAdminViewQuery(Id domainId, boolean isDefault)
    {
      _domainId = domainId;
      _isDefault = isDefault;
    }

    /**
     * Creates an object of domainId and username
     *
     * @param domainId
     * @param username
     */
    DomainAdminViewQuery(Id domainId, String username, boolean isDefault)
    {
      _domainId = domainId;
      _username = username;
      _isDefault = isDefault;
    }

    protected final Statement prepareStatement(Connection con) throws SQLException
    {

      PreparedStatement stmt = con.prepareStatement(getSql());
      // Parameter order must follow the placeholders in getSql: 1 is the domain, 2 is the username
      // in the domain_admin branch, and 3 is the username in the union branch.
      Bb5Util.setId(stmt, 1, _domainId);
      if (_username != null)
      {
        DbUtil.setNString(_bbDatabase, stmt, 2, _username);
        // The third placeholder exists only when the default-domain union is appended and a
        // username was given.
        if (_isDefault)
        {
          DbUtil.setNString(_bbDatabase, stmt, 3, _username);
        }
      }
      return stmt;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT u.pk1 user_pk1, u.firstname, u.lastname, u.title, u.middlename, u.othername, u.suffix, ");
      sql.append("u.available_ind, u.row_status, ");
      sql.append("u.user_id, u.system_role, sr.pk1 role_pk1, sr.name, sr.system_role role_id ");
      sql.append("FROM   users u, domain_admin da, system_roles sr ");
      sql.append("WHERE  u.pk1 = da.user_pk1 ");
      sql.append("AND da.domain_pk1 = ? ");
      sql.append("AND da.system_role = sr.system_role ");

      // Leaving out the username filter returns every admin of the domain.
      if (_username != null)
      {
        sql.append("AND u.user_id = ? ");
      }

      // find the users with roles based on system role assignments.
      if (_isDefault)
      {
        // exclude the list of four system roles that don't have domain_admin assignments and
        // are preassigned as system roles, i.e., not granted manually.
        sql.append(" union");
        sql.append(" select u.pk1 user_pk1, u.firstname, u.lastname, u.title, u.middlename, u.othername, u.suffix, ");
        sql.append("u.available_ind, u.row_status, ");
        sql.append("u.user_id, u.system_role, sr.pk1 role_pk1, sr.name, sr.system_role role_id ");
        sql.append(" from users u, system_roles sr ");
        sql.append(" where u.system_role = sr.system_role ");
        sql.append(" and u.system_role not in ( 'X', 'O', 'N', 'U' ) ");
        if (_username != null)
        {
          sql.append("AND u.user_id = ? ");
        }
      }
      return sql.toString();
    }

    public void processRow(ResultSet rs) throws PersistenceException
    {
      try
      {
        String username = rs.getString("user_id");
        // A user can appear in several rows, one per role, so rows are merged into a single view
        // keyed by username.
        DomainAdminView admin = _adminList.get(username);
        if (admin == null)
        {
          admin = new DomainAdminView();

          User user = new User();
          user.setId(Id.generateId(User.DATA_TYPE, rs.getLong("user_pk1")));
          user.setUserName(username);
          user.setFamilyName(rs.getString("lastname"));
          user.setGivenName(rs.getString("firstname"));
          user.setTitle(rs.getString("title"));
          user.setMiddleName(rs.getString("middlename"));
          user.setOtherName(rs.getString("othername"));
          user.setSuffix(rs.getString("suffix"));
          user.setIsAvailable(DbUtil.getBoolean(rs, "available_ind", false));

          //determine if this is a row status of disabled
          int isDisabledInt = rs.getInt("row_status");
          user.getBbAttributes().setInteger("RowStatus", isDisabledInt);

          // pick up the raw system role id in the event it isn't
          // represented by the enumeration.
          user.setSystemRoleIdentifier(rs.getString("system_role"));
          admin.setAdminUser(user);
        }

        // create the system role assignment object and add it
        // to the list for the user.
        SystemRole role = new SystemRole();
        role.setId(Id.generateId(SystemRole.DATA_TYPE, rs.getLong("role_pk1")));
        role.setIdentifier(rs.getString("role_id"));
        role.setName(rs.getString("name"));

        // in the default domain the user's own system role is kept
        // as the primary system role instead of a secondary one.
        if (_isDefault && role.getIdentifier().equals(admin.getAdminUser().getSystemRoleIdentifier()))
        {
          admin.setPrimarySystemRole(role);
        }
        else
        {
          admin.addSystemRole(role);
        }

        _adminList.put(username, admin);
      }
      catch (SQLException e)
      {
        throw new PersistenceException(e);
      }
    }

    /**
     * Returns the domain admin views of the domain.
     *
     * @return a Collection of DomainAdminView objects.
     */
    public Collection<DomainAdminView> getDomainAdminViewList()
    {
      return _adminList.values();
    }

    /**
     * Retrieves the domain admin view for a specific user.
     *
     * @return the domain admin view.
     */
    public DomainAdminView getDomainAdminView(String username)
    {
      return _adminList.get(username);
    }

    /**
     * The list is rebuilt from the merged views, one entry per user, not one per row.
     */
    @SuppressWarnings("unchecked")
    public BbList getResults()
    {
      BbList list = new BbList();
      list.addAll(_adminList.values());
      return list;
    }
  }

  private static class DefaultDomainRolesForUserQuery extends UnmarshallSelectQuery
  {
    private String _username = null;

    /**
     * @param username
     */
    DefaultDomainRolesForUserQuery(String username)
    {
      _username = username;
    }

    protected final Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());
      // The same username fills both halves of the union.
      stmt.setString(1, _username);
      stmt.setString(2, _username);
      return stmt;
    }

    protected final String getSql()
    {
      // This comes from the DomainAdmin and System Role
      // DBMaps.  They may have to change if the database
      // structure changes.
      final StringBuilder sql = new StringBuilder();

      // role assignments based on users.system_role attribute
      sql.append("select ");
      sql.append(SystemRoleDbMap.MAP.getSelectColumnListSql("sr"));
      sql.append(" from users u, system_roles sr ");
      sql.append(" where u.user_id = ? and u.system_role = sr.system_role ");

      // exclude the list of four system roles that don't have domain_admin assignments and
      // are preassigned as system roles, i.e., not granted manually.
      sql.append(" and u.system_role not in ( 'X', 'O', 'N', 'U' ) ");

      sql.append(" union select ");
      sql.append(SystemRoleDbMap.MAP.getSelectColumnListSql("sr"));
      sql.append(" from system_roles sr, domain_admin da, users u ");
      sql.append(" where sr.system_role = da.system_role and ");
      sql.append(" da.user_pk1 = u.pk1 and u.user_id = ? and ");
      // The second half covers domain_admin grants, but only in domains flagged as default.
      sql.append(" da.domain_pk1 in ( select pk1 from domain where default_ind = 'Y' )");
      return sql.toString();
    }

    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(SystemRoleDbMap.MAP, "sr");
    }
  }
  private static class DefaultDomainRolesForUserListQuery extends SelectQuery
  {
    private List<Id> _userIds;
    private List<SystemRole> _systemRoles = new ArrayList<>();
    private Map<Id, List<Id>> _userIdsSystemRoleIdsMap = new HashMap<>();
    DefaultDomainRolesForUserListQuery(List<Id> userIds)
    {
      _userIds = userIds;
    }

    protected final Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());
      for (int i = 0; i < _userIds.size(); i++)
      {
        Bb5Util.setId(stmt, i + 1, _userIds.get(i));
      }
      for (int i = 0; i < _userIds.size(); i++)
      {
        // Both halves of the union carry the same IN list, so the ids are bound twice. With 3 ids,
        // the first half takes parameters 1 to 3 and the second half takes 4 to 6.
        Bb5Util.setId(stmt, i + 1 + _userIds.size(), _userIds.get(i));
      }
      return stmt;
    }

    protected final String getSql()
    {
      // This comes from the DomainAdmin and System Role
      // DBMaps.  They may have to change if the database
      // structure changes.
      String in_clause_sql = getInClauseSql();
      final StringBuilder sql = new StringBuilder();
      String systemRoleColumns = SystemRoleDbMap.MAP.getSelectColumnListSql("sr");
      // role assignments based on users.system_role attribute
      sql.append("select ");
      sql.append("u.pk1 user_id, ");
      sql.append(systemRoleColumns);
      sql.append(" from users u, system_roles sr ");
      sql.append(" where ");
      sql.append(in_clause_sql);
      sql.append(" and u.system_role = sr.system_role ");

      // exclude the list of four system roles that don't have domain_admin assignments and
      // are preassigned as system roles, i.e., not granted manually.
      sql.append(" and u.system_role not in ( 'X', 'O', 'N', 'U' ) ");

      sql.append(" union select ");
      sql.append("u.pk1 user_id, ");
      sql.append(systemRoleColumns);
      sql.append(" from system_roles sr, domain_admin da, users u ");
      sql.append(" where sr.system_role = da.system_role and ");
      sql.append(" da.user_pk1 = u.pk1 and");
      sql.append(in_clause_sql);
      sql.append(" and ");
      sql.append(" da.domain_pk1 in ( select pk1 from domain where default_ind = 'Y' )");
      return sql.toString();
    }

    private String getInClauseSql()
    {
      DbObjectMap userMap = new FilteredDbObjectMap(UserDbMap.MAP, new String[]{"id"});
      SimpleDbMappingQueryContext qc = new SimpleDbMappingQueryContext();
      qc.registerMap("u", userMap);
      Criteria c = new SimpleCriteria(qc);
      c.add(QueryUtil.buildInClause(c.createBuilder("u"), "id", _userIds));

      return c.generateSql();
    }

    @Override
    public void processRow(ResultSet rs) throws PersistenceException
    {
      try
      {
        // The "user_id" column here is the alias given to u.pk1 in the SQL, so it holds the user's
        // primary key, not the username.
        Id userId = Id.generateId(User.DATA_TYPE, rs.getString("user_id"));
        SystemRole role = new SystemRole();
        role.setId(Id.generateId(SystemRole.DATA_TYPE, rs.getLong("sr__pk1")));
        role.setIdentifier(rs.getString("sr__system_role"));
        role.setName(rs.getString("sr__name"));
        List<Id> systemRoleIds;
        if (_userIdsSystemRoleIdsMap.containsKey(userId))
        {
          systemRoleIds = _userIdsSystemRoleIdsMap.get(userId);
        }
        else
        {
          systemRoleIds = new ArrayList<>();
        }
        systemRoleIds.add(role.getId());
        _userIdsSystemRoleIdsMap.put(userId, systemRoleIds);
        // One role list is shared by all users in the batch. Each user's map entry keeps only role
        // ids, which are resolved against this list later.
        if (!_systemRoles.contains(role))
        {
          _systemRoles.add(role);
        }
      }
      catch (SQLException e)
      {
        throw new PersistenceException(e);
      }
    }

    @Override
    protected void doExecute(Connection con) throws SQLException, PersistenceException
    {
      super.doExecute(con);
      // Users with no matching rows still get an empty list. The cache can then tell "has no
      // roles" apart from "never cached", which getCachedDefaultDomainRoles reports as null.
      _userIds.forEach(userId -> {
        if (!_userIdsSystemRoleIdsMap.containsKey(userId))
        {
          List<Id> emptyList = new ArrayList<>();
          _userIdsSystemRoleIdsMap.put(userId, emptyList);
        }
      });
    }

    public Map<Id, List<Id>> getUserIdSystemRoleIdsMap()
    {
      return _userIdsSystemRoleIdsMap;
    }

    public List<SystemRole> getSystemRoles() { return _systemRoles; }
  }
  private static final String SYSTEM_ROLES_SUFFIX = ".systemRoles";
  private static final String SYSTEM_ROLE_KEY = "systemRolesKey";
  private static class DomainsForSystemRoleQuery extends UnmarshallSelectQuery
  {
    private final SystemRole _role;

    private final String[] _domainFields =
      {"id", "name", "isDefault", "isManual"};

    FilteredDbObjectMap _domainMap =
      new FilteredDbObjectMap(DomainDbMap.MAP, _domainFields);


    public DomainsForSystemRoleQuery(SystemRole role)
    {
      _role = role;
    }

    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(_domainMap, "d");
    }

    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select distinct ");
      sql.append(_domainMap.getSelectColumnListSql("d"));
      sql.append(" from system_roles sr, domain d, domain_admin da ");
      sql.append("where sr.system_role = da.system_role ");
      sql.append("and da.domain_pk1 = d.pk1 ");
      sql.append("and sr.system_role = ? ");
      // UNION ALL keeps rows from both halves. Each half binds the same role identifier, at
      // parameters 1 and 2.
      sql.append("union all select distinct ");
      sql.append(_domainMap.getSelectColumnListSql("d", _bbDatabase));
      // The default domain is listed whenever any user holds the role as their own system role.
      sql.append(" from domain d, users u where d.default_ind = 'Y' and u.system_role = ? ");
      sql.append("order by d__name");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The identifier is bound through the system role mapping so the stored column format is
      // used.
      Mapping enumMapping = SystemRoleDbMap.MAP.getMapping("Identifier");
      enumMapping.marshall(_container, stmt, 1, _role.getIdentifier());
      enumMapping.marshall(_container, stmt, 2, _role.getIdentifier());
      return stmt;
    }

  }

  @Override
  public void calculateCollections(DomainCollection.Type type) throws PersistenceException {
    // Only non-manual domains have their collections recalculated.
    List<Domain> domains = DomainManagerFactory.getInstance().getDomains(true);
    for (Domain domain : domains)
    {
      domain.getCollection(type).calculate();
    }
  }
}
