package blackboard.platform.security;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.role.impl.PortalRoleDbMap;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.platform.security.persist.impl.SystemRoleDbMap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * This object represents a collection of user objects.
 * The main purpose of this class is to retrieve collection of user objects from the database.
 * The <code>UserCollection</code> class will only return the users that are members of the 
 * collection.
 */
public class UserCollection extends AdminObjectCollection
{
  private boolean _checkDepartments;
  private boolean _checkSystemRoles;
  private boolean _checkInstitutionRoles;
  private boolean _checkPrivacyFlag;
  private boolean _privacyFlagValue;

  /**
   * Create a <code>UserCollection</code> object. 
   */
  public UserCollection()
  {
    // The collection type is fixed to User; the domain id used by every query comes from the base
    // class.
    super(DomainCollection.Type.User);
  }
  
  /**
   * Is this part of a checks for department data.
   *
   */
  public boolean getCheckDepartments()
  {
    return _checkDepartments;
  }
  
  /**
   * Set if this is part of a checks for department data.
   * @param checkDepartments
   */
  public void setCheckDepartments(boolean checkDepartments)
  {
    _checkDepartments = checkDepartments;
  }
  
  /**
   * Is this part of a checks for institution role data.
   * @return true if institution roles are being checked
   */
  public boolean getCheckInstitutionRoles()
  {
    return _checkInstitutionRoles;
  }
  
  /**
   * Is this part of a checks for institution role data.
   * @param checkInstitutionRoles 
   */
  public void setCheckInstitutionRoles(boolean checkInstitutionRoles)
  {
    _checkInstitutionRoles = checkInstitutionRoles;
  }
  
  /**
   * Is this part of a checks for privacy flag.
   * @return true if the privacy flag is being checked
   */
  public boolean getCheckPrivacyFlag()
  {
    return _checkPrivacyFlag;
  }
  
  /**
   * Is this part of a checks for privacy flag.
   * @param checkPrivacyFlag
   */
  public void setCheckPrivacyFlag(boolean checkPrivacyFlag)
  {
    _checkPrivacyFlag = checkPrivacyFlag;
  }
  
  /**
   * Is this part of a checks for system role data.
   * @return true if system roles are being checked
   */
  public boolean getCheckSystemRoles()
  {
    return _checkSystemRoles;
  }
  
  /**
   * Is this part of a checks for system role data.
   * @param checkSystemRoles
   */
  public void setCheckSystemRoles(boolean checkSystemRoles)
  {
    _checkSystemRoles = checkSystemRoles;
  }

  /**
   * @return list of system roles
   * @throws PersistenceException
   * @throws ValidationException
   */
  public List<SystemRole> getSystemRoles() throws PersistenceException, ValidationException
  {
    DomainSystemRoleListQuery query = new DomainSystemRoleListQuery(getDomainId());
    // Passing null for the connection leaves the choice of connection to runQuery.
    runQuery(query, null);
    return new QueryLoader<SystemRole>().getResults(query);

  }

  /**
   * Adds a system role to the domain collection
   * @param identifier
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void addSystemRole(String identifier) throws PersistenceException, ValidationException
  {
    // The role is passed by its string identifier, not by a primary key.
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_system_role_cr");
    // one param is an id, the other just needs strings
    query
      .addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT,
          Mapping.Use.NONE, false), getDomainId());
    query
      .addInputParameter(new StringMapping("system_role", "system_role", Mapping.Use.INPUT, Mapping.Use.NONE, false,
          true), identifier);
    runQuery(query, null);
  }

  /**
   * Removes a system role from the domain collection
   * @param identifier
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void removeSystemRole(String identifier) throws PersistenceException, ValidationException
  {
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_system_role_rm");
    // one param is an id, the other just needs strings
    query
      .addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT,
          Mapping.Use.NONE, false), getDomainId());
    query
      .addInputParameter(new StringMapping("system_role", "system_role", Mapping.Use.INPUT, Mapping.Use.NONE, false,
          true), identifier);
    runQuery(query, null);
  }

  /**
   * @return list of institution roles
   * @throws PersistenceException
   * @throws ValidationException
   */
  public List<PortalRole> getInstitutionRoles() throws PersistenceException, ValidationException
  {
    DomainInstitutionRoleListQuery query = new DomainInstitutionRoleListQuery(getDomainId());
    runQuery(query, null);
    return new QueryLoader<PortalRole>().getResults(query);
  }

  /**
   * Adds an institution role to the domain collection
   * @param id
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void addInstitutionRole(Id id) throws PersistenceException, ValidationException
  {
    // The SystemRole data type tags the institution role id, even though the column holds an
    // institution role key.
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_institution_role_cr");
    query
      .addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT,
          Mapping.Use.NONE, false), getDomainId());
    query
      .addInputParameter(new IdMapping("institution_role_pk1", SystemRole.DATA_TYPE, "institution_role_pk1",
          Mapping.Use.INPUT, Mapping.Use.NONE, false), id);
    runQuery(query, null);

  }

  /**
   * Removes an institution role from the domain collection
   * @param id
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void removeInstitutionRole(Id id) throws PersistenceException, ValidationException
  {
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_institution_role_rm");
    query
      .addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT,
          Mapping.Use.NONE, false), getDomainId());
    query
      .addInputParameter(new IdMapping("institution_role_pk1", SystemRole.DATA_TYPE, "institution_role_pk1",
          Mapping.Use.INPUT, Mapping.Use.NONE, false), id);
    runQuery(query, null);
  }


  public boolean getPrivacyFlagValue()
  {
    return _privacyFlagValue;
  }
  
  /***
   * Method to add a user to a domain
   * @param userName
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void addUser(String userName) throws PersistenceException, ValidationException
  {
    addUser(userName, null);
  }
  
  /**
   * A non-null connection lets the insert join the caller's transaction; the one-argument overload
   * passes null.
   */
  public void addUser(String userName, Connection con) throws PersistenceException, ValidationException
  {
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_user_cr");
    // one param is an id, the other just needs strings
    query
      .addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT,
        Mapping.Use.NONE, false), getDomainId());
    query
      .addInputParameter(new StringMapping("user_id", "user_id", Mapping.Use.INPUT, Mapping.Use.NONE, false, true),
        userName.toLowerCase());
    runQuery(query, con);
  }
  
  /**
   * Method to remove a user from a domain
   * @param userName
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void removeUser(String userName) throws PersistenceException, ValidationException
  {
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_user_rm");
    // one param is an id, the other just needs strings
    query
      .addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT,
        Mapping.Use.NONE, false), getDomainId());
    query
      .addInputParameter(new StringMapping("user_id", "user_id", Mapping.Use.INPUT, Mapping.Use.NONE, false, true),
        userName.toLowerCase());
    runQuery(query, null);
  }


  
  /**
   * Reads from domain_user, which is not the domain_user_coll table that getUsersInCollection
   * reads.
   */
  public List<User> getUserList() throws PersistenceException, ValidationException
  {
    DomainUserListQuery query = new DomainUserListQuery(getDomainId());
    runQuery(query, null);
    return new QueryLoader<User>().getResults(query);
  }

  /**
   * Loads the users kept in the collection table for this domain.
   */
  public List<User> getUsersInCollection() throws PersistenceException
  {
    SelectQuery query = new DomainUserQuery();

    try
    {
      runQuery(query, null);
    }
    catch(ValidationException e)
    {
      // ValidationException is wrapped so that callers of this method only deal with
      // PersistenceException.
      throw new PersistenceException(e);
    }
    return new QueryLoader<User>().getResults(query);
  }



  /**
   * Set the privacy flag value.
   * 
   * @param privacyFlagValue
   */
  public void setPrivacyFlagValue(boolean privacyFlagValue)
  {
    _privacyFlagValue = privacyFlagValue;
  }
  
  private static class DomainUserListQuery extends UnmarshallSelectQuery
  {
    String _fields[] = {
        "id", "UserName", "Title", "FamilyName", "MiddleName", "GivenName", "OtherName", "Suffix", "Email"
    };

    /**
     * Only the listed user fields are loaded, so other properties of the returned users stay
     * unset.
     */
    FilteredDbObjectMap _map = new FilteredDbObjectMap(UserDbMap.MAP, _fields);
    Id _id;

    public DomainUserListQuery(Id domainId)
    {
      _id = domainId;
    }


    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(_map, "u");
    }

    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      // The domain_pk1 column is not qualified by a table alias. The single placeholder is bound
      // to the domain id.
      sql.append("select ").append(_map.getSelectColumnListSql("u")).append(
          " from users u, domain_user du where domain_pk1 = ? ").append(" and u.pk1 = du.user_pk1 ");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _id);
      return stmt;

    }
  }

  public void removeSystemRoles(List<SystemRole> selectedRoles) throws PersistenceException, ValidationException
  {
    // Roles are removed one procedure call at a time, and the first failure stops the loop, so
    // earlier removals stay in effect.
    for(SystemRole role : selectedRoles)
    {
      removeSystemRole(role.getIdentifier());
    }
  }

  public void removeInstitutionRoles(List<PortalRole> selectedRoles) throws PersistenceException, ValidationException
  {
    // Removal is by id, one call per role, and a failure partway through leaves the earlier
    // removals in place.
    for(PortalRole role : selectedRoles)
    {
      removeInstitutionRole(role.getId());
    }
  }

  private static class DomainSystemRoleListQuery extends UnmarshallSelectQuery
  {
    String[] _fields = { "id", "Identifier", "Name" };

    DbObjectMap _map = new FilteredDbObjectMap(SystemRoleDbMap.MAP, _fields);
    Id domainId;
    
    DomainSystemRoleListQuery(Id id)
    {
      domainId = id;
    }
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(_map, "sr");
    }

    @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Strings come from our internal framework")
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ").append(_map.getSelectColumnListSql("sr"));
      sql.append(" from ").append(_map.getTableName("sr"));
      // Rows are joined on the role's string identifier, which matches how addSystemRole stores
      // them.
      sql.append(", domain_system_role dsr where dsr.system_role = sr.system_role and ");
      sql.append(" dsr.domain_pk1 = ? ");
      
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, domainId);
      return stmt;
    }
    
  }
  
  private static class DomainInstitutionRoleListQuery extends UnmarshallSelectQuery
  {
    String[] _fields = { "id", "RoleID", "RoleName" };

    DbObjectMap _map = new FilteredDbObjectMap(PortalRoleDbMap.MAP, _fields);

    Id domainId;

    DomainInstitutionRoleListQuery(Id id)
    {
      domainId = id;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(_map, "ir");
    }

    @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Strings come from our internal framework")
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ").append(_map.getSelectColumnListSql("ir"));
      sql.append(" from ").append(_map.getTableName("ir"));
      // Rows are joined on the institution role primary key stored by addInstitutionRole.
      sql.append(", domain_institution_role dir where dir.institution_role_pk1 = ir.pk1 and ");
      sql.append(" dir.domain_pk1 = ? ");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, domainId);
      return stmt;
    }
  }

  /**
   * This is an inner class, not static, because it reads the domain id from the enclosing
   * collection.
   */
  private class DomainUserQuery extends UnmarshallSelectQuery
  {
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(UserDbMap.MAP, "u");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // The integration account is left out of the results even when it is stored in the
      // collection.
      String sql = "select %s from users u, domain_user_coll duc  where u.pk1 = duc.user_pk1 "
          + "and duc.domain_pk1 = ? " + " and u.user_id <> 'integration'";//avoid returning the System account
      // Only the column list comes from the mapping; the domain id is bound as a parameter.
      sql = String.format(sql, UserDbMap.MAP.getSelectColumnListSql("u"));

      PreparedStatement stmt = con.prepareStatement(sql);
      Bb5Util.setId(stmt, 1, UserCollection.this.getDomainId());
      return stmt;
    }
  }


}
