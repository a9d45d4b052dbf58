/*
 * Saves, deletes and links users in the users table, and keeps the user caches and lifecycle
 * events in step with each change. The three persist overloads all call persistInternal. It checks
 * the persist permission and loads the stored row before an update so the old and new user can be
 * compared. It then writes through the base persister with UserDbMap and turns database constraint
 * and license-limit failures into specific exceptions. The delete paths take or load a user, run
 * extension pre-delete hooks and a delete stored procedure, then flush the user and role caches
 * whether or not the delete succeeded.
 */
package blackboard.persist.user.impl;

import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.MaxUsersLicenseLimitException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceConstraintException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.CourseMembershipDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.role.impl.UserPortalRoleCache;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.UserDbPersister;
import blackboard.persist.user.UserDbPersisterEx;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.user.UserManagerListener;
import blackboard.platform.user.event.UserLifecycleEventManager;
import blackboard.util.ExceptionUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collection;

public class UserDbPersisterImpl extends NewBaseDbPersister<User> implements UserDbPersister, UserDbPersisterEx {
    /**
     * Checked at the start of persistInternal and of assignObserver.
     */
    private final PersistPermission _persistPermission = new PersistPermission("User", "persist");
    /**
     * Checked only inside delete; deleteById reaches it through delete after loading the user.
     */
    private final PersistPermission _deletePermission1 = new PersistPermission("User", "delete");
    /**
     * Flushed after each persist unless cache replicator notification is turned off, and after
     * every delete attempt.
     */
    private final UserCache _userCache = UserCache.getInstance();


    @Override
    public void persist(User target)
            throws ValidationException, PersistenceException, MaxUsersLicenseLimitException {
        persist(target, null);
    }

    @Override
    public void persist(User target, Connection con)
            throws ValidationException, PersistenceException, MaxUsersLicenseLimitException {
        persistInternal(target, con, false);
    }

    @Override
    public void persist(User target, boolean doNotNotifyCacheReplicators)
            throws PersistenceException, ValidationException, MaxUsersLicenseLimitException {
        // The only persist overload that can pass true for doNotNotifyCacheReplicators; the other
        // two always pass false.
        persistInternal(target, null, doNotNotifyCacheReplicators);
    }

    /**
     * updates the last login date only and does so directly
     *
     * @param userId
     * @param lastLoginDate
     * @return int number of rows updated (should be 1)
     */
    @Override
    public int updateLastLoginDate(Id userId, Calendar lastLoginDate) {
        // Writes only last_login_date by primary key, without the permission check, lifecycle
        // events or cache flushes that persist performs.
        JdbcQueryHelper jdbcQueryHelper = new JdbcQueryHelper("UPDATE users SET last_login_date = ? WHERE pk1 = ?");
        jdbcQueryHelper.setCalendar(1, lastLoginDate);
        jdbcQueryHelper.setId(2, userId);
        // A result of 0 means no users row has that pk1.
        return jdbcQueryHelper.executeUpdate();
    }

    private void persistInternal(User target, Connection con, boolean doNotNotifyCacheReplicators)
            throws ValidationException, PersistenceException, MaxUsersLicenseLimitException {
        SecurityUtil.checkPermission(_persistPermission);

        UniversallyIdentifiableUtil.prePersist(target, User.UUID_PERSISTER);
        // An Id that still needs an insert marks a new user; anything else is handled as an update
        // of an existing row.
        boolean isUpdate = !PersistUtil.willRequireInsert(target.getId());
        User oldUser = null;
        if (isUpdate) {
            UserDbLoaderEx userLoader = UserDbLoaderEx.Default_2.getInstance();
            // Loading while ignoring row status finds the row whatever its status; oldUser feeds
            // the modified event and the role-change check in the finally block.
            oldUser = userLoader.loadByIdIgnoreRowStatus(target.getId());
        }

        try {
            // Lifecycle events fire only after this write succeeds, because a failing doPersist
            // jumps straight to the catch.
            super.doPersist(UserDbMap.MAP, target, con);
            if (isUpdate) {
                UserLifecycleEventManager.Factory.getInstance().handleUserModified(oldUser, target);
            } else {
                UserLifecycleEventManager.Factory.getInstance().handleUserCreated(target.getId());
            }

        } catch (PersistenceException pe) {
            Throwable cause = pe.getCause();
            if (cause instanceof SQLException) {
                SQLException sqle = (SQLException) cause;
                String msg = sqle.getMessage();

                // The constraint name reported by the driver is used first; otherwise the three
                // named users constraints are tested in this order and the first match wins.
                if (sqle instanceof ConstraintViolationException) {
                    ConstraintViolationException cve = (ConstraintViolationException) sqle;
                    throw new PersistenceConstraintException(cve.getConstraintName(), msg, sqle);
                } else if (ExceptionUtil.isSqlConstraintViolation(sqle, "users_ak2")) {
                    throw new PersistenceConstraintException("users_ak2", msg, sqle);
                } else if (ExceptionUtil.isSqlConstraintViolation(sqle, "users_ak1")) {
                    throw new PersistenceConstraintException("users_ak1", msg, sqle);
                } else if (ExceptionUtil.isSqlConstraintViolation(sqle, "users_fk2")) {
                    throw new PersistenceConstraintException("users_fk2", msg, sqle);
                }
                else if(null != msg) {
                    // A license limit raised by the database is recognised only by this message
                    // text, and is rethrown with a localised message built from the lowercase
                    // plural users label.
                    if (msg.contains("Number of users has reached the maximum limit")){
                        String usersLabel = BundleManagerFactory.getInstance().getBundle("user").getString("users.label.lowercase.plural");
                        String userFriendlyErrorMsg
                                = BundleManagerFactory.getInstance().getBundle("platform").
                                getString("db.persist.error.max.license.limit.reached", usersLabel);

                        throw new MaxUsersLicenseLimitException(userFriendlyErrorMsg, sqle);
                    }
                }
            }

            // Anything not matched above, including failures whose cause is not an SQLException,
            // is rethrown unchanged.
            throw pe;
        } finally {
            // Runs even when the write failed, so the cached user is dropped either way.
            if (!doNotNotifyCacheReplicators) {
                _userCache.flush(target);
                if (isUpdate) {
                    // update primary role by user cache
                    Id currentRoleId = target.getPortalRoleId();
                    // The role cache is rewritten only when the primary portal role's external
                    // string changed: the entry is flushed, then refilled with the freshly loaded
                    // role.
                    if (!oldUser.getPortalRoleId().getExternalString().equals(currentRoleId.getExternalString())) { // role id changed
                        PortalRole currentUserRole = PortalRoleDbLoader.Default.getInstance().loadById(currentRoleId);
                        UserPortalRoleCache userPortalRoleCache = UserPortalRoleCache.getInstance();
                        Id userId = target.getId();
                        userPortalRoleCache.flushEntry(userId);
                        userPortalRoleCache.putPrimaryRoleByUserId(userId, currentUserRole);
                    }
                }
            }
        }
    }

    @Override
    public void deleteById(Id id) throws KeyNotFoundException, PersistenceException {
        deleteById(id, null);
    }

    @Override
    public void deleteById(final Id id, final Connection con)
            throws KeyNotFoundException, PersistenceException {
        // Loading first gives delete the full User object that the listeners and the deleted event
        // receive, using the same connection.
        final User user = UserDbLoader.Default.getInstance().loadById(id, con);
        delete(user, con);
    }

    @Override
    public void delete(final User user)
            throws KeyNotFoundException, PersistenceException {
        delete(user, null);
    }

    @Override
    public void delete(final User user, final Connection con) throws KeyNotFoundException, PersistenceException {
        // A null user is reported as a missing key rather than a NullPointerException.
        if (user == null) {
            throw new KeyNotFoundException("No user specified to delete");
        }

        final Id id = user.getId();
        try {
            SecurityUtil.checkPermission(_deletePermission1);
            // An invalid id skips the listeners, the procedure and the event, but the finally
            // block still flushes the caches for it.
            if (_pm.isValidId(id)) {

                //do pre-delete operations - system
                Collection<UserManagerListener> listeners = ExtensionRegistryFactory.getInstance().getExtensions(
                        "blackboard.platform.userManagerListener");
                // Hooks run before the procedure, so each listener sees the user while its rows
                // still exist; an exception from a listener stops the delete before any row is
                // removed.
                for (UserManagerListener listener : listeners) {
                    listener.processImmediatePreUserDeletion(user);
                }

                CourseMembershipDAO.get().invalidateCacheOnUserDeletion(id);

                // delete through the stored procedure
                DeleteProcedureQuery query = new DeleteProcedureQuery(UserDbMap.MAP);
                query.addParameter("id", id);
                super.runQuery(query, con);

                UserLifecycleEventManager.Factory.getInstance().handleUserDeleted(user);
            }
        } catch (PersistenceRuntimeException e) {
            e.convertToCheckedPE();
        } finally {
            // Both caches are flushed by id whatever happened above, including the invalid-id and
            // failure paths.
            _userCache.flushById(id);

            // update primary role by user cache
            UserPortalRoleCache.getInstance().flushEntry(id);
        }
    }

    public void assignObserver(final Id observerId, final Id userId) throws PersistenceException {
        assignObserver(observerId, userId, null);
    }

    public void assignObserver(final Id observerId, final Id userId, final Connection con)
            throws PersistenceException {
        // Linking an observer reuses the user persist permission rather than a separate one.
        SecurityUtil.checkPermission(_persistPermission);
        AssignObserverQuery query = new AssignObserverQuery(observerId, userId);
        _pm.runDbQuery(query, con);
    }

    /**
     * Runs observer_user_cr with the observer and user pk1 values as inputs and pk1 as the output.
     */
    private static class AssignObserverQuery extends StoredProcedureQuery {
        private Id _observerId = null;
        private Id _userId = null;

        public AssignObserverQuery(Id observerId, Id userId) {
            super("observer_user_cr");
            _observerId = observerId;
            _userId = userId;
            addInputParameter("observer_pk1");
            addInputParameter("users_pk1");
            addOutputParameter("pk1");
        }

        @Override
        protected void marshallParams(CallableStatement cs) throws SQLException {
            Bb5Util.setId(cs, getColumnPosition("observer_pk1"), _observerId);
            Bb5Util.setId(cs, getColumnPosition("users_pk1"), _userId);
            // The BIGINT out parameter is registered only when the result is not read from a
            // result set.
            if (!getUseResultSet()) {
                cs.registerOutParameter(getColumnPosition("pk1"), Types.BIGINT);
            }
        }
    }
}
