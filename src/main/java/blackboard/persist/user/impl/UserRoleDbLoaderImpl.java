package blackboard.persist.user.impl;

import blackboard.base.BbList;
import blackboard.data.user.UserRole;
import blackboard.data.user.UserRoleUID;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.UserRoleDbLoaderEx;
import blackboard.platform.query.Criteria;

import java.sql.Connection;

public class UserRoleDbLoaderImpl extends NewBaseDbLoader<UserRole> implements UserRoleDbLoaderEx {

  /**
   * @param id
   * @return UserRole
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
  @Override
  public final UserRole loadById(final Id id)
      throws KeyNotFoundException, PersistenceException {
    return loadById(id, null);
  }

  /**
   * @param id
   * @param con
   * @return UserRole
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
  @Override
  public final UserRole loadById(final Id id, final Connection con)
      throws KeyNotFoundException, PersistenceException {
    // The id lookup and the user/role queries filter on RowStatus 0. The IgnoreRowStatus variant
    // does not.
    SimpleSelectQuery query = new SimpleSelectQuery(UserRoleDbMap.MAP);
    query.addWhere("id", id);
    query.addWhere("RowStatus", 0);

    return super.loadObject(query, con);
  }

  /**
   * Finds the Roles for a given User ID
   *
   * @param userId
   * @return BbList of UserRole objects
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
  @Override
  public final BbList<UserRole> loadByUserId(final Id userId)
      throws KeyNotFoundException, PersistenceException {
    return loadByUserId(userId, null);
  }

  /**
   * Finds the Roles for a given User ID with a shared Connection
   *
   * @param userId
   * @param con
   * @return BbList of UserRole objects
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
  @Override
  public final BbList<UserRole> loadByUserId(final Id userId, final Connection con)
      throws KeyNotFoundException, PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRoleDbMap.MAP);
    query.addWhere("UserId", userId);
    query.addWhere("RowStatus", 0);
    // Every row shares the same UserId, so this ordering does not fix the order of the returned
    // rows.
    query.addOrderBy("UserId");

    return super.loadList(query, con);
  }

  /**
   * Finds the UserRole objects based on their PortalRoleId
   *
   * @param portalRoleId the PortalRoleId to match.
   * @return BbList of UserRole objects.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public BbList<UserRole> loadByPortalRoleId(final Id portalRoleId)
      throws KeyNotFoundException, PersistenceException {
    return loadByPortalRoleId(portalRoleId, null);
  }

  /**
   * Finds the UserRole objects based on their PortalRoleId with a shared Connection.
   *
   * @param portalRoleId the PortalRoleId to match.
   * @param con
   * @return BbList of UserRole objects.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public BbList<UserRole> loadByPortalRoleId(final Id portalRoleId, final Connection con)
      throws KeyNotFoundException, PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRoleDbMap.MAP);
    query.addWhere("PortalRoleId", portalRoleId);
    query.addWhere("RowStatus", 0);
    // Every row shares the same PortalRoleId, so this ordering does not fix the order of the
    // returned rows.
    query.addOrderBy("PortalRoleId");

    return super.loadList(query, con);
  }

  /**
   * @param userId
   * @param portalRoleId
   * @return blackboard.data.user.UserRole
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public UserRole loadByUserIdAndPortalRoleId(final Id userId, final Id portalRoleId)
      throws KeyNotFoundException, PersistenceException {
    return loadByUserIdAndPortalRoleId(userId, portalRoleId, null);
  }

  /**
   * @param userId
   * @param portalRoleId
   * @param con
   * @return blackboard.data.user.UserRole
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public UserRole loadByUserIdAndPortalRoleId(final Id userId, final Id portalRoleId, final Connection con)
      throws KeyNotFoundException, PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRoleDbMap.MAP);
    query.addWhere("UserId", userId);
    query.addWhere("PortalRoleId", portalRoleId);
    query.addWhere("RowStatus", 0);

    return super.loadObject(query, con);
  }

  /**
   * @param userId
   * @param portalRoleId
   * @return blackboard.data.user.UserRole
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public UserRole loadByUserIdAndPortalRoleIdIgnoreRowStatus(final Id userId, final Id portalRoleId)
      throws KeyNotFoundException, PersistenceException {
    return loadByUserIdAndPortalRoleIdIgnoreRowStatus(userId, portalRoleId, null);
  }

  /**
   * @param userId
   * @param portalRoleId
   * @param con
   * @return blackboard.data.user.UserRole
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public UserRole loadByUserIdAndPortalRoleIdIgnoreRowStatus(final Id userId, final Id portalRoleId, final Connection con)
      throws KeyNotFoundException, PersistenceException {
    // Unlike loadByUserIdAndPortalRoleId, this has no RowStatus filter, so it also matches rows
    // with a non-zero row status.
    SimpleSelectQuery query = new SimpleSelectQuery(UserRoleDbMap.MAP);
    query.addWhere("UserId", userId);
    query.addWhere("PortalRoleId", portalRoleId);

    return super.loadObject(query, con);
  }

  @Override
  public UserRole loadByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException {
    return loadByBatchUID(batchUID, null);
  }

  @Override
  public UserRole loadByBatchUID(String batchUID, Connection con) throws KeyNotFoundException, PersistenceException {
    // There is no RowStatus filter here, so a batch UID can resolve to a role row with any row
    // status.
    SimpleJoinQuery query = new SimpleJoinQuery(UserRoleDbMap.MAP, "m");
    query.setSingleObject(true);
    query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(UserRoleUID.class), "uruid",
        "userRolesId", "id", false);
    Criteria c = query.getCriteria();
    c.add(c.createBuilder("uruid").equal("batchUID", batchUID));

    return super.loadObject(query, con);
  }
}
