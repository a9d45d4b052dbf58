package blackboard.platform.security.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.persist.impl.SystemRoleDbMap;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

/**
 * A DAO class for querying DomainAdmin objects
 */
public class DomainAdminDAO extends SimpleDAO<DomainAdmin>
{
  /**
   * Thread-safe singleton instance
   */
  private static final Supplier<DomainAdminDAO> DAO_SUPPLIER = Suppliers.memoize(new Supplier<DomainAdminDAO>()
  {

    @Override
    public DomainAdminDAO get()
    {
      // The supplier is memoized, so only one DAO is built, on first use.
      return new DomainAdminDAO(DomainAdmin.class, DomainAdminDbMap.MAP, Optional.<String>absent());
    }

  });

  /**
   * Get the singleton instance
   *
   * @return singleton instance
   */
  public static DomainAdminDAO get()
  {
    return DAO_SUPPLIER.get();
  }

  /**
   * Creates a DAO for the given class and map.
   *
   * @param cls the class
   * @param map the map
   * @param mapLabel optional label of the map
   */
  public DomainAdminDAO(Class<DomainAdmin> cls, DbObjectMap map, Optional<String> mapLabel)
  {
    super(cls, map, mapLabel);
  }

  /**
   * Get the domain admin records of a user for manual or non-manual domains.
   * @param userId the user id
   * @param isManual the manual indicator
   *
   * @return List of DomainAdmin
   */
  public List<DomainAdmin> getUserDomainAdmins(Id userId, boolean isManual)
  {
    UserDomainAdminsQuery query = new UserDomainAdminsQuery(userId, isManual);
    query.setCacheable(true);
    return getDAOSupport().loadList(query);
  }

  /**
   * Get the number of domains a user administers.
   *
   * @param userId user ID
   * @return the number of administered domains
   */
  public int getAdministeredDomainCount(Id userId) throws PersistenceException
  {
    // "da" is the table alias that the count query uses for domain_admin.
    SimpleCountQuery query = new SimpleCountQuery(getDAOSupport().getMap(), "da");
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.equal("userId", userId));
    query.setCacheable(true);
    return getDAOSupport().loadResult(query, Integer.class).intValue();
  }

  /**
   * Delete a DomainAdmin by domain id and user id.
   *
   * @param domainId domain ID
   * @param userId user ID
   */
  public void deleteByDomainIdAndUserId(Id domainId, Id userId)
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(DomainAdminDbMap.MAP);
    query.addParameter("domainId", domainId);
    query.addParameter("userId", userId);
    getDAOSupport().delete(query);
  }

  private static class UserDomainAdminsQuery extends UnmarshallSelectQuery
  {
    /**
     * Only these two fields are loaded from domain_admin, so the primary key of the returned
     * objects is not populated.
     */
    private final String[] daFields = new String[] { "domainId", "roleId" };
    private final DbObjectMap daMap = new FilteredDbObjectMap(DomainAdminDbMap.MAP, daFields);

    private final Id _userId;
    private final boolean _isManual;

    UserDomainAdminsQuery(Id userId, boolean isManual)
    {
      _userId = userId;
      _isManual = isManual;
    }

    /**
     * Create the unmarshaller, with the system role as a nested mapping
     *
     * @return the unmarshaller
     */
    protected DbUnmarshaller createUnmarshaller ()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(daMap);
      // The system role columns use the "sr" alias, which must match the alias in the SQL below.
      um.addNestedMapping("systemRole", SystemRoleDbMap.MAP, "sr");
      return um;
    }

    @SuppressFBWarnings(
        value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
        justification = "Strings come from our internal framework")
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      final StringBuilder sql = new StringBuilder();
      // Selected columns must stay in step with the filtered map and the nested system role
      // mapping that read this result set.
      sql.append("select da.pk1, da.domain_pk1, da.system_role,");
      sql.append(SystemRoleDbMap.MAP.getSelectColumnListSql("sr"));
      sql.append(" from system_roles sr, domain_admin da, domain d where sr.system_role = ");
      sql.append(" da.system_role and da.user_pk1 = ? ");
      sql.append(" and da.domain_pk1=d.pk1 ");
      // Manual and non-manual domains are told apart by the manual_ind flag, so the two queries
      // never return the same rows.
      if (_isManual)
      {
        sql.append(" and d.manual_ind='Y' ");
      }
      else
      {
        sql.append(" and d.manual_ind='N' ");
      }

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // The user id is the only bind parameter, at index 1.
      Bb5Util.setId(stmt, 1, _userId);

      return stmt;
    }

    /**
     * Equality and hash use the user and manual flag, which lets cached results be shared between
     * equal query instances.
     */
    @Override
    public boolean equals(Object obj)
    {
      if(obj instanceof UserDomainAdminsQuery)
      {
        UserDomainAdminsQuery query = (UserDomainAdminsQuery)obj;
        return Objects.equals(_userId, query._userId)
            && Objects.equals(Boolean.valueOf(_isManual), Boolean.valueOf(query._isManual));
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(_userId, _isManual);
    }

    /**
     * This returns true so the query can be used as a cache key; both fields therefore have to be
     * part of equals and hashCode.
     */
    @Override
    public boolean hasUniqueIdentity()
    {
      return true;
    }
  }
}
