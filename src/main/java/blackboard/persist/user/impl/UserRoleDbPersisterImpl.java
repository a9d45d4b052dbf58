/*
 * Writes and deletes user-role rows and keeps the per-user portal role cache in step by flushing
 * it after each change, with a permission check before any database work. persist runs inside a
 * DatabaseTransaction that first saves the role through the UserRoleDbMap mapping. When the role
 * carries a non-empty "DataIntegrationSIROpBatchUID" attribute, the same transaction then replaces
 * the role's companion UID record through the UID DAO. Each overload without a Connection passes
 * null and delegates to the Connection form. deleteById looks up the owning user before deleting,
 * so it can flush just that user's cache entry, and flushes the whole cache if the lookup fails.
 */
package blackboard.persist.user.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.user.UserRole;
import blackboard.data.user.UserRoleUID;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.role.impl.UserPortalRoleCache;
import blackboard.persist.user.UserRoleDbLoader;
import blackboard.persist.user.UserRoleDbPersisterEx;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import java.sql.Connection;

/**
 * Implementation of {@link UserRoleDbPersisterEx}
 * 
 */
public class UserRoleDbPersisterImpl 
    extends NewBaseDbPersister<UserRole>
    implements UserRoleDbPersisterEx
    {
    /**
     * Creates a new UserRoleDbPersisterImpl.
     */
    public UserRoleDbPersisterImpl ()
        {
        // Built once per persister and kept in a final field, so every persist call shares this
        // DAO.
        _uidDAO = new UserRoleUIDDAO();
        }
    
    @Override
    public void init(BbPersistenceManager pm, AppVersion appVersion)
        {
        // Only delegates; the persister needs no setup of its own.
        super.init(pm, appVersion);
        }

    @Override
    public void persist(UserRole target)
        throws ValidationException, PersistenceException
        {
        // Passes a null connection, like every other overload here that takes no Connection.
        persist(target, null);
        }

    @Override
    public void persist(final UserRole target, Connection con)
        throws ValidationException, PersistenceException
        {
        // Runs before the transaction is built, so a denied caller causes no write and no cache
        // flush.
        SecurityUtil.checkPermission(_persistPermission);

        DatabaseTransaction transaction = new DatabaseTransaction("CourseMembershipDbPersisterImpl.persist") {
            @Override
            public void run(Connection connection) throws PersistenceException, ValidationException
                {
                    // Runs before the UID step, which reads target.getId() after this save.
                    doPersist(UserRoleDbMap.MAP, target, connection);

                    // Also persist the BatchUID
                    if (StringUtil.notEmpty(
                            target.getBbAttributes().getSafeString("DataIntegrationSIROpBatchUID"))) {
                        // Every earlier UID row for this role is removed first, so repeated
                        // persists leave one row from this path instead of adding another.
                        _uidDAO.deleteByUserRolesId(target.getId());

                        UserRoleUID batchUID = new UserRoleUID();
                        batchUID.setUserRolesId(target.getId());
                        // The emptiness test above used getSafeString; this reads the same key,
                        // already known to be non-empty.
                        batchUID.setBatchUID(
                                target.getBbAttributes().getString("DataIntegrationSIROpBatchUID"));

                        _uidDAO.persist(batchUID);
                    }
                }
        };
        // The role write and the UID replacement share the one connection handed to run(). If this
        // throws, the cache flush below is skipped.
        ConnectionManager.getDefaultInstance().performTransaction(transaction, con);
        
        //clear the role cache entry for this user, so the changes will show up immediately
        UserPortalRoleCache.getInstance().flushEntry(target.getUserId());
        }

    @Override
    public void deleteById(Id id)
        throws KeyNotFoundException, PersistenceException
        {
        // false means the role is loaded first to find which user's cache entry to flush.
        deleteById (id, null, false);
        }

    @Override
    public void deleteById(Id id, boolean cacheFlushed) throws KeyNotFoundException, PersistenceException
        {
        // Passing true skips both the lookup and every flush, for callers that flush the cache
        // themselves.
        deleteById(id, null, cacheFlushed);
        }

    @Override
    public void deleteById(Id id, Connection con)
        throws KeyNotFoundException, PersistenceException
        {
        deleteById (id, con, false);
        }
    
    @Override
    public void deleteById(Id id, Connection con, boolean cacheFlushed)
        throws KeyNotFoundException, PersistenceException
        {
        // Uses the delete permission, while persist and the other delete methods check the persist
        // permission.
        SecurityUtil.checkPermission(_deletePermission1);

        // Both flush decisions are made before the delete, because the owning user can no longer
        // be read once the row is gone.
        Id userIdToFlush = null;
        boolean flushEverything = false;
        if (!cacheFlushed)
            {
            try 
                {
                // Loads through the default loader rather than con. A null result leaves both
                // flags unset, so no flush happens at all.
                UserRole ur = UserRoleDbLoader.Default.getInstance().loadById(id);
                if (ur != null)
                    userIdToFlush = ur.getUserId();
                }
            catch (Exception ignore)
                {
                // The owning user is unknown here, so the whole cache is marked for flushing
                // rather than a single entry.
                LogServiceFactory.getInstance().logError("Error loading user role " + id.toExternalString() + " before deleting it", ignore);
                flushEverything = true;
                }
            }
        
        try
            {
            // The stored procedure is keyed only by the "id" parameter.
            DeleteProcedureQuery query = new DeleteProcedureQuery(UserRoleDbMap.MAP);
            query.addParameter("id", id);
            super.runQuery(query, con);
            }
        finally
            {
            // Being in finally, the flush runs even when the delete query throws.
            if (userIdToFlush != null)
                UserPortalRoleCache.getInstance().flushEntry(userIdToFlush);
            else if (flushEverything)
                UserPortalRoleCache.getInstance().flushAll();
            }
        }
    
    @Override
    public void deleteAllByUserId(Id userId)
        throws KeyNotFoundException, PersistenceException
        {
        deleteAllByUserId(userId, null);
        }

    @Override
    public void deleteAllByUserId(Id userId, Connection con)
        throws KeyNotFoundException, PersistenceException
        {
        // Checked against the persist permission, not _deletePermission1.
        SecurityUtil.checkPermission(_persistPermission);

        // Removes every role of the user through the delete procedure, keyed by "UserId" alone.
        DeleteProcedureQuery query = new DeleteProcedureQuery(UserRoleDbMap.MAP);
        query.addParameter("UserId", userId);

        // The cache flush below runs only if this query returns normally.
        super.runQuery(query, con);

        //clear the role cache entry for this user, so the changes will show up immediately
        UserPortalRoleCache.getInstance().flushEntry(userId);
        }

    @Override
    public void deleteByUserIdAndInstitutionRoleId(Id userId, Id instRoleId) throws KeyNotFoundException, PersistenceException
        {
        this.deleteByUserIdAndInstitutionRoleId(userId, instRoleId, null);
        }
    
    @Override
    public void deleteByUserIdAndInstitutionRoleId(Id userId, Id instRoleId, Connection con)
        throws KeyNotFoundException, PersistenceException
        {
        SecurityUtil.checkPermission(_persistPermission);

        // The same procedure narrowed by "PortalRoleId" as well, so only that one institution role
        // is removed for the user.
        DeleteProcedureQuery query = new DeleteProcedureQuery(UserRoleDbMap.MAP);
        query.addParameter("UserId", userId);
        query.addParameter("PortalRoleId", instRoleId);

        super.runQuery(query, con);

        //clear the role cache entry for this user, so the changes will show up immediately
        UserPortalRoleCache.getInstance().flushEntry(userId);
        }
    
    @Override
    public void deleteAllByUserIdAndDataSourceId(Id userId, Id dataSourceId) throws KeyNotFoundException, PersistenceException
        {
        this.deleteAllByUserIdAndDataSourceId(userId, dataSourceId, null);
        }

    @Override
    public void deleteAllByUserIdAndDataSourceId(Id userId, Id dataSourceId, Connection con)
                    throws KeyNotFoundException, PersistenceException
        {
        SecurityUtil.checkPermission(_persistPermission);

        // A plain criteria delete rather than the procedure. Both equality conditions are added to
        // its criteria.
        DeleteQuery query = new DeleteQuery(UserRoleDbMap.MAP);
        query.getCriteria().add(query.getCriteria().equal("UserId", userId));
        query.getCriteria().add(query.getCriteria().equal("DataSourceId", dataSourceId));

        super.runQuery(query, con);
        
        //clear the role cache entry for this user, so the changes will show up immediately
        UserPortalRoleCache.getInstance().flushEntry(userId);
        }
    
    
    /**
     * Checked by persist and by the bulk delete methods.
     */
    private final PersistPermission _persistPermission = new PersistPermission("UserRole", "persist");
    /**
     * Checked only by deleteById.
     */
    private final PersistPermission _deletePermission1 = new PersistPermission("UserRole", "delete");

    /**
     * Used only inside persist's transaction, to replace the batch UID row.
     */
    private final UserRoleUIDDAO _uidDAO;
    }
