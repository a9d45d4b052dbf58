/*
 * Loads User records from the database by id, user name, batch uid, uuid, e-mail and name, course,
 * group, observer link, portal role and directory search, and reports each user's last login date.
 * Each query is built with SimpleSelectQuery or SimpleJoinQuery and run through the
 * NewBaseDbLoader helpers, QueryLoader or a raw JdbcQueryHelper statement. Single-user lookups by
 * id, user name, batch uid and uuid first consult the shared UserCache and store what they load
 * back into it. That happens only when the cache allows it for the connection and the load is not
 * heavy. Heavy loads pass each loaded user through fillInTheRest, which attaches the registry and
 * portal role. Several course and group queries return UserEmailView wrappers, built by a nested
 * unmarshaller, instead of plain users.
 */
package blackboard.persist.user.impl;

import blackboard.base.BbList;
import blackboard.data.course.CourseMembership;
import blackboard.data.registry.Registry;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.course.impl.GroupDbMap;
import blackboard.persist.course.impl.GroupMembershipDbMap;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshallerWrapper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.registry.UserRegistryEntryDbLoader;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.UserEmailView;
import blackboard.persist.user.UserSearch;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.StringUtil;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class UserDbLoaderImpl extends NewBaseDbLoader<User> implements UserDbLoaderEx {
    /**
     * The same literal appears directly in the e-mail queries below, which exclude this account,
     * and in loadGuestUser, so changing it here alone leaves those queries unchanged.
     */
    public static final String GUEST_USERNAME = "guest";
    /**
     * A single shared cache that the id, user name, batch uid and uuid lookups read from; a cached
     * hit is returned only if its RowStatus attribute is 0, so rows cached by the row-status-blind
     * batch loaders never satisfy a normal lookup.
     */
    private final UserCache _userCache = UserCache.getInstance();
    /**
     * Filled lazily by loadGuestUser and then reused for the lifetime of this loader; it stays
     * null if the first load throws, so the next call tries again.
     */
    private User _guestUser;

    @Override
    public final User loadById(Id id) throws KeyNotFoundException, PersistenceException {
        // The overloads chain down to one implementation: no connection, then a light load, then
        // the default UserDbMap.MAP mapping.
        return loadById(id, (Connection)null);
    }

    @Override
    public final User loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadById(id, con, false);
    }

    @Override
    public final User loadById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        return loadById(id, con, bHeavy, UserDbMap.MAP);
    }

    /**
     * Tries the cache, then queries by id with RowStatus 0, optionally fills in registry and
     * portal role, and finally caches the result; heavy loads never touch the cache, so cached
     * users stay light objects.
     */
    public final User loadById(Id id, Connection con, boolean bHeavy, DbObjectMap map) throws KeyNotFoundException, PersistenceException {
        boolean cacheable = this._userCache.isCacheable(this._bbDatabase, con) && !bHeavy;
        if (cacheable) {
            User user = this._userCache.getById(id);
            // A cached user with a non-zero RowStatus is ignored, and the database query below
            // decides the result instead.
            if (user != null && user.getBbAttributes().getSafeInteger("RowStatus").intValue() == 0) {
                return user;
            }
        }

        SimpleSelectQuery query = new SimpleSelectQuery(map);
        query.addWhere("id", id);
        // Restricting to RowStatus 0 keeps rows with any other row status out of normal loads;
        // loadByIdIgnoreRowStatus drops this filter.
        query.addWhere("RowStatus", 0);
        User user = super.loadObject(query, con);
        if (bHeavy) {
            user = this.fillInTheRest(user, con);
        }

        // Users built through a caller-supplied map are returned but not stored, so every cache
        // entry comes from UserDbMap.MAP.
        if (cacheable && map == UserDbMap.MAP) {
            this._userCache.put(user);
        }

        return user;
    }

    /**
     * Queries by id with no RowStatus filter and without reading or writing the cache, so rows
     * with any row status are returned.
     */
    public final User loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("id", id);
        return super.loadObject(query, (Connection)null);
    }

    public final BbList<User> loadByEmailAddressFamilyNameGivenName(String emailAddress, String familyName, String givenName) throws KeyNotFoundException, PersistenceException {
        return this.loadByEmailAddressFamilyNameGivenName(emailAddress, familyName, givenName, (Connection)null);
    }

    /**
     * All three values must match exactly, together with RowStatus 0; several users can share
     * them, so a list is returned.
     */
    public final BbList<User> loadByEmailAddressFamilyNameGivenName(String emailAddress, String familyName, String givenName, Connection con) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("Email", emailAddress);
        query.addWhere("FamilyName", familyName);
        query.addWhere("GivenName", givenName);
        query.addWhere("RowStatus", 0);
        return super.loadList(query, con);
    }

    /**
     * The first argument, despite its name, is compared with the StudentId column, not with the
     * e-mail column.
     */
    public final BbList<User> loadByStudentIdFamilyNameGivenName(String emailAddress, String familyName, String givenName, Connection con) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("StudentId", emailAddress);
        query.addWhere("FamilyName", familyName);
        query.addWhere("GivenName", givenName);
        query.addWhere("RowStatus", 0);
        return super.loadList(query, con);
    }

    public final BbList<User> loadByCardNumberFamilyNameGivenName(String cardNumber, String familyName, String givenName, Connection con) throws KeyNotFoundException, PersistenceException {
        BbList<User> list = new BbList();
        return list;
    }

    /**
     * Substring match on user name through the default map with no RowStatus filter and no cache
     * use.
     */
    public BbList<User> searchByUserName(String userName) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        Criteria criteria = query.getCriteria();

        CriterionBuilder critBuilder = criteria.createBuilder();

        // The value is wrapped in wildcards on both sides, so "smi" becomes "%smi%" and matches
        // any user name containing it.
        criteria.add(critBuilder.like("UserName", '%' + userName + '%', false));

        return super.loadList(query, (Connection)null);
    }

    public final User loadByUserName(String userName) throws KeyNotFoundException, PersistenceException {
        return this.loadByUserName(userName, (Connection)null);
    }

    public final User loadByUserName(String userName, Connection con) throws KeyNotFoundException, PersistenceException {
        return this.loadByUserName(userName, con, false);
    }

    /**
     * Same cache-then-query flow as loadById, keyed on user name and always using UserDbMap.MAP.
     */
    public final User loadByUserName(String userName, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        // A null name is rejected up front with a localized message from the "platform" bundle
        // rather than being passed into the query.
        if (userName == null) {
            String errMsg = BundleManagerFactory.getInstance().getBundle("platform").getString("user.err.null.username");
            throw new KeyNotFoundException(errMsg);
        } else {
            boolean cacheable = this._userCache.isCacheable(this._bbDatabase, con) && !bHeavy;
            if (cacheable) {
                // The cache is probed with the name exactly as passed, while the database query
                // below lowercases it first.
                User user = this._userCache.getByUserName(userName);
                if (user != null && user.getBbAttributes().getSafeInteger("RowStatus").intValue() == 0) {
                    return user;
                }
            }

            SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
            // Lowercasing the input means "JSmith" and "jsmith" both query for "jsmith".
            query.addWhere("UserName", userName.toLowerCase());
            query.addWhere("RowStatus", 0);
            User user = super.loadObject(query, con);
            if (bHeavy) {
                user = this.fillInTheRest(user, con);
            }

            if (cacheable) {
                this._userCache.put(user);
            }

            return user;
        }
    }

    /**
     * Unlike loadByUserName this neither lowercases the name nor filters RowStatus, and it
     * bypasses the cache.
     */
    public final User loadByUserNameIgnoreRowStatus(String userName, Connection con) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("UserName", userName);
        return super.loadObject(query, con);
    }

    /**
     * Loads users for many names in batches and puts every result into the cache; the input is
     * copied first, so the caller's list is never shortened by the clearing below.
     */
    public List<User> loadUsersList(List<String> userNames) throws PersistenceException, KeyNotFoundException {
        List<String> usernameList = Lists.newArrayList(userNames);
        int fromIndex = 0;
        // The batch size comes from the default database's bind-parameter limit, whatever
        // connection the rest of the loader uses.
        int batchSize = BbDatabase.getDefaultInstance().getMaximumNumberOfBindingParameters();
        BbList<User> users = null;
        List<User> userList = new ArrayList();

        // Query in batches so no query exceeds the database's bind parameter limit
        while(usernameList.size() > 0) {
            SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
            Criteria c = query.getCriteria();

            // For example, with a limit of 1000 and 2500 names the loop sends 1000, then 1000,
            // then the last 500; fromIndex stays 0 because each processed batch is removed from
            // the front.
            if (usernameList.size() > batchSize) {
                c.add(c.in("UserName", usernameList.subList(fromIndex, batchSize).toArray()));
                // Clearing the subList view removes those names from the backing copy, which is
                // what lets the while loop end.
                usernameList.subList(fromIndex, batchSize).clear();
            } else {
                c.add(c.in("UserName", usernameList.toArray()));
                usernameList.clear();
            }

            // No RowStatus filter is added, so users with any row status are returned and cached;
            // cache readers reject those with a non-zero RowStatus.
            query.run();
            users = query.getResults();

            User user;
            // The for-update clause appends each user to the result only after it has been cached;
            // the result order follows the batches and each query's own order.
            for(Iterator userIterator = users.iterator(); userIterator.hasNext(); userList.add(user)) {
                user = (User)userIterator.next();
                this._userCache.put(user);
            }
        }

        return userList;
    }

    /**
     * Identical batching to loadUsersList but keyed on id; an empty input list runs no query and
     * yields an empty list.
     */
    public List<User> loadUsersByIdList(List<Id> userIds) throws PersistenceException, KeyNotFoundException {
        List<Id> userIdList = Lists.newArrayList(userIds);
        int fromIndex = 0;
        int batchSize = BbDatabase.getDefaultInstance().getMaximumNumberOfBindingParameters();
        BbList<User> users = null;
        List<User> userList = new ArrayList();

        // Query in batches so no query exceeds the database's bind parameter limit
        while(userIdList.size() > 0) {
            SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
            Criteria c = query.getCriteria();

            if (userIdList.size() > batchSize) {
                // With a limit of 1000 and 1200 ids, the first pass queries ids 0 to 999, removes
                // them, and the second pass takes the remaining 200 through the else branch.
                c.add(c.in("id", userIdList.subList(fromIndex, batchSize).toArray()));
                userIdList.subList(fromIndex, batchSize).clear();
            } else {
                c.add(c.in("id", userIdList.toArray()));
                userIdList.clear();
            }

            query.run();
            users = query.getResults();

            User user;
            for(Iterator userIterator = users.iterator(); userIterator.hasNext(); userList.add(user)) {
                user = (User)userIterator.next();
                this._userCache.put(user);
            }
        }

        return userList;
    }

    public BbList<User> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException {
        return this.loadByCourseId(courseId, (Connection)null);
    }

    public BbList<User> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException {
        return this.loadByCourseId(courseId, con, false);
    }

    /**
     * Users enrolled in the course, joined from users to course memberships on cu.UserId = u.id;
     * both the membership and the user must have RowStatus 0.
     */
    public BbList<User> loadByCourseId(Id courseId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "UserId", "id", false);

        Criteria criteria = query.getCriteria();

        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("CourseId", courseId));
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));

        // Results come back ordered by user name descending.
        query.getOrderBy().descending("UserName");

        BbList<User> list = super.loadList(query, con);
        // Heavy mode fills in each user of the returned list in place.
        return bHeavy ? this.fillInTheRest(list, con) : list;
    }

    public List<UserEmailView> loadAvailableByCourseId(Id courseId, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException {
        return this.loadAvailableHelper(null, courseId, excludeByReceiveEmail);
    }

    /**
     * Reuses the course query restricted to one user id and returns its first row, or null when
     * the user is not an available member.
     */
    public UserEmailView loadAvailableByIdAndCourseId(Id id, Id courseId, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException {
        List<UserEmailView> users = this.loadAvailableHelper(id, courseId, excludeByReceiveEmail);
        return users != null && users.size() > 0 ? users.get(0) : null;
    }

    /**
     * Builds the e-mail recipient query for a course; when an id is given and that user is an
     * observer, membership is taken from the users they observe instead of from the observer.
     */
    private List<UserEmailView> loadAvailableHelper(Id id, Id courseId, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException {
        boolean isObserver = false;

        if (id != null) {
            // Loading the user first is what lets the observer check choose the join; a missing id
            // surfaces from loadById before any join is built.
            User user = loadById(id);
            if (ObserverUtil.isObserver(user)) {
                isObserver = true;
            }
        }

        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true);

        if (!isObserver) {
            // The normal case joins course membership directly on the user's own id.
            query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "UserId", "id", false);
        } else {
            // For an observer the chain is u.id = ou.ObserverId, then cu.UserId = ou.UsersId, so
            // the course filters below apply to the observed users' memberships.
            query.addJoin(SimpleJoinQuery.JoinType.Inner, ObserverAssociationDbMap.MAP, "ou", "ObserverId", "id", false);
            query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "UserId", "ou", "UsersId", false);
        }

        Criteria criteria = query.getCriteria();

        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("CourseId", courseId));
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));
        criteria.add(cuBuilder.equal("IsAvailable", Boolean.valueOf(true)));
        // With the flag set, only memberships whose ReceiveEmail is true are kept; without it that
        // column is ignored.
        if (excludeByReceiveEmail) {
            criteria.add(cuBuilder.equal("ReceiveEmail", Boolean.valueOf(true)));
        }

        if (isObserver) {
            CriterionBuilder ouBuilder = criteria.createBuilder("ou");
            criteria.add(ouBuilder.equal("rowStatus", Integer.valueOf(0)));
        }

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        // The guest account is always left out of recipient lists, as are users or memberships
        // that are unavailable or have a non-zero RowStatus.
        criteria.add(uBuilder.notEqual("UserName", "guest"));
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));
        criteria.add(uBuilder.equal("IsAvailable", Boolean.valueOf(true)));

        // With this filter the query returns at most the single requested user.
        if (id != null) {
            criteria.add(uBuilder.equal("id", id));
        }

        query.getOrderBy().descending("UserName");
        // Rows are turned into UserEmailView objects through the nested unmarshaller, which reads
        // the user columns under alias "u".
        query.setUnmarshaller(new UserEmailViewUnmarshaller("u"));

        return (new QueryLoader()).loadList(this, query, (Connection)null);
    }

    /**
     * Observers linked to users who hold an available membership in the course, using the same
     * observer join chain as the helper.
     */
    public List<UserEmailView> loadAvailableObserversByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, ObserverAssociationDbMap.MAP, "ou", "ObserverId", "id", false);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "UserId", "ou", "UsersId", false);

        Criteria criteria = query.getCriteria();

        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("CourseId", courseId));
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));
        criteria.add(cuBuilder.equal("IsAvailable", Boolean.valueOf(true)));

        CriterionBuilder ouBuilder = criteria.createBuilder("ou");
        criteria.add(ouBuilder.equal("rowStatus", Integer.valueOf(0)));

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        criteria.add(uBuilder.notEqual("UserName", "guest"));
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));
        criteria.add(uBuilder.equal("IsAvailable", Boolean.valueOf(true)));

        query.getOrderBy().descending("UserName");
        query.setUnmarshaller(new UserEmailViewUnmarshaller("u"));

        return (new QueryLoader()).loadList(this, query, (Connection)null);
    }

    /**
     * Like the course recipient query but also matching the membership Role column to the role's
     * identifier; a null role fails at getIdentifier.
     */
    public List<UserEmailView> loadAvailableByCourseIdAndRole(Id courseId, CourseMembership.Role role, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "UserId", "id", false);

        Criteria criteria = query.getCriteria();

        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("CourseId", courseId));
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));
        criteria.add(cuBuilder.equal("IsAvailable", Boolean.valueOf(true)));
        criteria.add(cuBuilder.equal("Role", role.getIdentifier()));
        if (excludeByReceiveEmail) {
            criteria.add(cuBuilder.equal("ReceiveEmail", Boolean.valueOf(true)));
        }

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        criteria.add(uBuilder.notEqual("UserName", "guest"));
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));
        criteria.add(uBuilder.equal("IsAvailable", Boolean.valueOf(true)));

        query.getOrderBy().descending("UserName");
        query.setUnmarshaller(new UserEmailViewUnmarshaller("u"));

        return (new QueryLoader()).loadList(this, query, (Connection)null);
    }

    public BbList<User> loadByGroupId(Id groupId) throws KeyNotFoundException, PersistenceException {
        return this.loadByGroupId(groupId, (Connection)null);
    }

    public BbList<User> loadByGroupId(Id groupId, Connection con) throws KeyNotFoundException, PersistenceException {
        return this.loadByGroupId(groupId, con, false);
    }

    /**
     * Users in a group, reached through users to course memberships (cu.UserId = u.id) and group
     * memberships (gu.courseMembershipId = cu.id), keeping non-zero RowStatus rows out at both
     * user and membership level.
     */
    public BbList<User> loadByGroupId(Id groupId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "UserId", "id", false);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP, "gu", "courseMembershipId", "cu", "id", false);

        Criteria criteria = query.getCriteria();

        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));

        CriterionBuilder guBuilder = criteria.createBuilder("gu");
        criteria.add(guBuilder.equal("groupId", groupId));

        query.getOrderBy().descending("UserName");

        BbList<User> list = super.loadList(query, con);
        return bHeavy ? this.fillInTheRest(list, con) : list;
    }

    /**
     * Group e-mail recipients: adds the group table join, which as an inner join drops group
     * memberships whose group row is missing, plus the same availability and guest rules as the
     * course queries.
     */
    public List<UserEmailView> loadAvailableForEmailByGroupId(Id groupId, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "UserId", "id", false);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP, "gu", "courseMembershipId", "cu", "id", false);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupDbMap.MAP, "g", "id", "gu", "groupId", false);

        Criteria criteria = query.getCriteria();

        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));
        criteria.add(cuBuilder.equal("IsAvailable", Boolean.valueOf(true)));
        if (excludeByReceiveEmail) {
            criteria.add(cuBuilder.equal("ReceiveEmail", Boolean.valueOf(true)));
        }

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        criteria.add(uBuilder.notEqual("UserName", "guest"));
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));
        criteria.add(uBuilder.equal("IsAvailable", Boolean.valueOf(true)));

        CriterionBuilder guBuilder = criteria.createBuilder("gu");
        criteria.add(guBuilder.equal("groupId", groupId));

        query.getOrderBy().descending("UserName");
        query.setUnmarshaller(new UserEmailViewUnmarshaller("u"));

        return (new QueryLoader()).loadList(this, query, (Connection)null);
    }

    public User loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException {
        return this.loadByBatchUid(batchUid, (Connection)null);
    }

    public User loadByBatchUid(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException {
        return this.loadByBatchUid(batchUid, con, false);
    }

    /**
     * Cache-then-query by batch uid, with the same RowStatus 0 checks and heavy-load bypass as
     * loadById.
     */
    public User loadByBatchUid(String batchUid, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        boolean cacheable = this._userCache.isCacheable(this._bbDatabase, con) && !bHeavy;
        if (cacheable) {
            User user = this._userCache.getByBatchUid(batchUid);
            if (user != null && user.getBbAttributes().getSafeInteger("RowStatus").intValue() == 0) {
                return user;
            }
        }

        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("BatchUid", batchUid);
        query.addWhere("RowStatus", 0);
        User user = super.loadObject(query, con);
        if (bHeavy) {
            user = this.fillInTheRest(user, con);
        }

        if (cacheable) {
            this._userCache.put(user);
        }

        return user;
    }

    public User loadByBatchUidIgnoreRowStatus(String batchUid) throws KeyNotFoundException, PersistenceException {
        return this.loadByBatchUidIgnoreRowStatus(batchUid, (Connection)null);
    }

    /**
     * Batch uid lookup with no RowStatus filter and no cache access.
     */
    public User loadByBatchUidIgnoreRowStatus(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("BatchUid", batchUid);
        return super.loadObject(query, con);
    }

    public BbList<User> loadObservedByObserverId(Id observerId) throws KeyNotFoundException, PersistenceException {
        return this.loadObservedByObserverId(observerId, (Connection)null);
    }

    public BbList<User> loadObservedByObserverId(Id observerId, Connection con) throws KeyNotFoundException, PersistenceException {
        return this.loadObservedByObserverId(observerId, con, false);
    }

    /**
     * Users observed by the given observer, joined on ou.UsersId = u.id and filtered by
     * ou.ObserverId.
     */
    public BbList<User> loadObservedByObserverId(Id observerId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, ObserverAssociationDbMap.MAP, "ou", "UsersId", "id", false);

        Criteria criteria = query.getCriteria();

        CriterionBuilder ouBuilder = criteria.createBuilder("ou");
        criteria.add(ouBuilder.equal("ObserverId", observerId));

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));

        // Ordered by family name descending rather than by user name like the other list queries.
        query.getOrderBy().descending("FamilyName");

        BbList<User> list = super.loadList(query, con);
        return bHeavy ? this.fillInTheRest(list, con) : list;
    }

    public BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId) throws KeyNotFoundException, PersistenceException {
        return this.loadByPrimaryPortalRoleId(portalRoleId, (Connection)null);
    }

    public BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId, Connection con) throws KeyNotFoundException, PersistenceException {
        return this.loadByPrimaryPortalRoleId(portalRoleId, con, false);
    }

    /**
     * Matches the PortalRoleId column on the user row directly, with no RowStatus filter.
     */
    public BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("PortalRoleId", portalRoleId);
        BbList<User> list = super.loadList(query, con);
        return bHeavy ? this.fillInTheRest(list, con) : list;
    }

    /**
     * Joins the user-role table on ur.UserId = u.id and matches PortalRoleId, with no RowStatus
     * filter on either side.
     */
    public List<User> loadByPortalRoleId(Id portalRoleId) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.addJoin(SimpleJoinQuery.JoinType.Inner, UserRoleDbMap.MAP, "ur", "UserId", "id", false);
        query.getCriteria().add(query.getCriteria().equal("PortalRoleId", portalRoleId));
        query.setSingleObject(true);
        return super.loadList(query, (Connection)null);
    }

    /**
     * Joins user roles to users by UserId and filters the join on the user-role row's id, so the
     * result is the user holding that role assignment.
     */
    public User loadUserByUserRole(Id userPortalRoleId) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.addJoin(SimpleJoinQuery.JoinType.Inner, UserRoleDbMap.MAP, "ur", "UserId", "id", false);
        SimpleJoinQuery.Join uRJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, UserRoleDbMap.MAP, "ur", "UserId", "id", false);
        uRJoin.getCriteria().add(uRJoin.getCriteria().equal("id", userPortalRoleId));
        query.setSingleObject(true);
        return super.loadObject(query, (Connection)null);
    }

    /**
     * Joins course memberships to users by UserId and filters the join on the membership's id,
     * giving the user who owns that membership.
     */
    public User loadUserByCourseMembership(Id courseMembershipId) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "UserId", "id", false);
        SimpleJoinQuery.Join uCJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "ur", "UserId", "id", false);
        uCJoin.getCriteria().add(uCJoin.getCriteria().equal("id", courseMembershipId));
        query.setSingleObject(true);
        return super.loadObject(query, (Connection)null);
    }

    public List<User> loadUsersForUserDirectory(DbObjectMap map, UserSearch.SearchParameter searchParam) throws PersistenceException {
        return this.loadUsersForUserDirectory(map, searchParam, (Connection)null);
    }

    /**
     * Directory search limited to users that are public, available and have RowStatus 0, using the
     * caller's map.
     */
    public List<User> loadUsersForUserDirectory(DbObjectMap map, UserSearch.SearchParameter searchParam, Connection con) throws PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(map);
        query.addWhere("IsInfoPublic", Boolean.TRUE);
        query.addWhere("IsAvailable", Boolean.TRUE);
        query.addWhere("RowStatus", 0);
        String field = "UserName";
        // The search key picks the column; any key not listed keeps the UserName default.
        switch(searchParam.getSearchKey()) {
            case GivenName:
                field = "GivenName";
                break;
            case FamilyName:
                field = "FamilyName";
                break;
            case UserName:
                field = "UserName";
                break;
            case Email:
                field = "Email";
        }

        // NotBlank needs no value: it only requires the chosen column to be non-null.
        if (searchParam.getSearchOperator() == SearchOperator.NotBlank) {
            query.addNotNullWhere(field);
        } else {
            String value = (String)searchParam.getValue();
            String formattedValue = searchParam.getSearchOperator().formatValue(value);
            // An empty formatted value becomes "%", so a blank search matches every user that
            // passes the filters above.
            if (StringUtil.isEmpty(formattedValue)) {
                formattedValue = "%";
            }

            query.addCaseInsensitiveLikeWhere(field, formattedValue);
        }

        return super.loadList(query, con);
    }

    /**
     * Runs whatever query the UserSearch builds, with no extra filters added here.
     */
    public List<User> loadByUserSearch(UserSearch us) throws PersistenceException {
        return super.loadList(us.getQuery(), (Connection)null);
    }

    /**
     * Loads the guest account heavy, so it carries registry and portal role, and keeps it in an
     * instance field; heavy loads skip the shared cache.
     */
    public final User loadGuestUser() throws PersistenceException {
        if (this._guestUser == null) {
            this._guestUser = this.loadByUserName("guest", (Connection)null, true);
        }

        return this._guestUser;
    }

    /**
     * Mutates the given user by attaching its registry, loaded on the caller's connection, and its
     * portal role, loaded through the default portal role loader; the same object is returned.
     */
    private User fillInTheRest(User user, Connection con) throws KeyNotFoundException, PersistenceException {
        UserRegistryEntryDbLoader loader = (UserRegistryEntryDbLoader)this.getLoader("UserRegistryEntryDbLoader");
        Registry registry = loader.loadRegistryByUserId(user.getId(), con);
        user.setRegistry(registry);
        PortalRole role = PortalRoleDbLoader.Default.getInstance().loadById(user.getPortalRoleId());
        user.setPortalRole(role);
        return user;
    }

    /**
     * Fills in every user of the list in place and returns the same list object.
     */
    private BbList<User> fillInTheRest(BbList<User> list, Connection con) throws KeyNotFoundException, PersistenceException {
        Iterator i = list.iterator();

        while(i.hasNext()) {
            this.fillInTheRest((User)i.next(), con);
        }

        return list;
    }

    /**
     * Wraps the standard user unmarshaller for a given table alias so that join queries yield
     * UserEmailView objects instead of User.
     */
    private static final class UserEmailViewUnmarshaller extends DbUnmarshallerWrapper {
        public UserEmailViewUnmarshaller(String strTableAlias) {
            super(new DbBbObjectMapUnmarshaller(UserDbMap.MAP, strTableAlias));
        }

        public UserEmailView unmarshall() throws SQLException, PersistenceException {
            // The wrapped unmarshaller builds the User from the current row; it is then wrapped in
            // a UserEmailView.
            User user = (User)super.unmarshall();
            return new UserEmailView(user);
        }
    }

    public User loadByUuid(String uuid) throws KeyNotFoundException, PersistenceException {
        return this.loadByUuid(uuid, (Connection)null);
    }

    public User loadByUuid(String uuid, Connection con) throws KeyNotFoundException, PersistenceException {
        return this.loadByUuid(uuid, con, false);
    }

    /**
     * Light uuid lookup that accepts rows with any RowStatus, both from the cache and from the
     * database.
     */
    public User loadByUuidIgnoreRowStatus(String uuid) throws KeyNotFoundException, PersistenceException {
        return this.loadByUuid(uuid, (Connection)null, false, true);
    }

    public User loadByUuid(String uuid, Connection con, boolean bHeavy) throws PersistenceException {
        return this.loadByUuid(uuid, con, bHeavy, false);
    }

    /**
     * Shared uuid implementation: ignoreRowStatus relaxes the RowStatus check both on the cache
     * hit and in the query.
     */
    private User loadByUuid(String uuid, Connection con, boolean bHeavy, boolean ignoreRowStatus) throws PersistenceException {
        boolean cacheable = this._userCache.isCacheable(this._bbDatabase, con) && !bHeavy;
        if (cacheable) {
            User user = this._userCache.getByUuid(uuid);
            // With ignoreRowStatus set, a cached user with a non-zero RowStatus is returned as it
            // is.
            if (user != null && (ignoreRowStatus || user.getBbAttributes().getSafeInteger("RowStatus").intValue() == 0)) {
                return user;
            }
        }

        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("Uuid", uuid);
        if (!ignoreRowStatus) {
            query.addWhere("RowStatus", 0);
        }

        User user = super.loadObject(query, con);
        // A heavy user is never cached; cacheable is already false when bHeavy is set, so the else
        // branch only applies to light loads.
        if (bHeavy) {
            user = this.fillInTheRest(user, con);
        } else if (cacheable) {
            this._userCache.put(user);
        }

        return user;
    }

    /**
     * Reads the last login date column with plain JDBC, ignoring RowStatus and the cache; it
     * returns null when no row matches or the column is null.
     */
    public Calendar loadLastLoginDateByIdIgnoreRowStatus(Id userId) throws KeyNotFoundException, PersistenceException {
        // The assert only fires when assertions are enabled; otherwise a null id goes straight to
        // setId.
        assert userId != null;

        String getLastLoginDateSql = "select u.last_login_date from users u where u.pk1 = ?";
        JdbcQueryHelper getLastLoginDateQuery = null;
        Calendar lastLoginDate = null;

        try {
            getLastLoginDateQuery = new JdbcQueryHelper(getLastLoginDateSql);
            getLastLoginDateQuery.setId(1, userId);
            getLastLoginDateQuery.executeQuery();
            if (getLastLoginDateQuery.next()) {
                lastLoginDate = getLastLoginDateQuery.getCalendar(1);
            }
        } finally {
            if (getLastLoginDateQuery != null) {
                getLastLoginDateQuery.close();
            }

        }

        return lastLoginDate;
    }

    public User loadByUserNameFromDB(String username) throws KeyNotFoundException, PersistenceException {
        // Removing the cached entry first forces loadByUserName to miss the cache, query the
        // database and store the fresh result; the flush uses the name as given.
        this._userCache.flushByUserName(username);

        return loadByUserName(username);
    }
}
