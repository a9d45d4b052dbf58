package blackboard.persist.user.impl;

import blackboard.data.course.GroupMembership;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.query.Criteria;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles batch jobs that require resolution of Id objects to User IDs. Typically,
 * these will be done via batch loading to this helper.
 *
 */
public class UserIdBatchResolver {
    /**
     * The alias of the joined entity whose ids are looked up. loadByEntityIds reads the key from
     * ext__pk1, so every preparer must join the entity under this alias.
     */
    private static final String EXT_ALIAS = "ext";
    private static final String COURSE_MEMBERSHIP_ALIAS = "crm";
    private static final String USER_ALIAS = "usr";

    private UserInternalDAO _dao = new UserInternalDAO();

    /**
     * Return a map of GroupMembershipId to UserId from a list of group membership Id.
     * Note that even if membership is unavailable, group membership must always
     * reference a course membership
     *
     * @param groupMembershipIds The list of group membership Id to map UserId against
     * @return A map of group membership Id -> user Id
     */
    public Map<Id, Id> loadByGroupMembership(List<Id> groupMembershipIds) {

        // Path: user -> course membership (on UserId) -> group membership (on courseMembershipId).
        // Inner joins drop group memberships that have no matching rows.
        return loadByEntityIds(groupMembershipIds, new QueryPrepare() {
            @Override
            public void prepare(final SimpleJoinQuery joinQuery) {
                joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, COURSE_MEMBERSHIP_ALIAS,
                        "UserId", "id", false);
                joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner,
                        new FilteredDbObjectMap(AnnotationMappingFactory.getMap(GroupMembership.class), new String[]{
                                "courseMembershipId", "id"
                        }), EXT_ALIAS, "courseMembershipId", COURSE_MEMBERSHIP_ALIAS, "id", true);
            }
        });

    }

    /**
     * Return a map of AttemptId to UserId from a list of gradeCenterAttemptUser Id.
     * An attempt must be linked to a valid Grade Detail therefore a valid CourseMembership record.
     *
     * @param attemptIds - The list of gradeCenterAttemptUser Ids to map UserId against
     * @return A map of gradeCenterAttemptUserIds -> UserId(s)
     */
    public Map<Id, Id> loadByAttempt(List<Id> attemptIds) {
        return loadByAttempt(attemptIds, false);
    }

    /**
     * Return a map of AttemptId to UserId from a list of gradeCenterAttemptUser Id.
     * Optionally, only Users and Course Memberships that are Available are returned.
     *
     * @param attemptIds - The list of gradeCenterAttemptUser Ids to map UserId against
     * @param excludeUnavailableUsers - if true, unavailable users and course memberships will be omitted
     * @return A map of gradeCenterAttemptUserIds -> UserId(s)
     */
    public Map<Id, Id> loadByAttempt(List<Id> attemptIds, boolean excludeUnavailableUsers) {
        final String aliasGradeDetail = "gdd";
        final String fieldGradeId = "gradeId";
        return loadByEntityIds(attemptIds, new QueryPrepare() {
            @Override
            public void prepare(final SimpleJoinQuery joinQuery) {
                // Path: user -> course membership -> grade detail (on courseUserId) -> attempt (on
                // gradeId). Attempts with no matching chain are left out of the result.
                joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, COURSE_MEMBERSHIP_ALIAS,
                        "UserId", "id", false);
                joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(GradeDetail.class),
                        aliasGradeDetail, "courseUserId", COURSE_MEMBERSHIP_ALIAS, "id", false);
                joinQuery
                        .addJoin(SimpleJoinQuery.JoinType.Inner, new FilteredDbObjectMap(
                                AnnotationMappingFactory.getMap(AttemptDetail.class), new String[]{
                                        "id", "gradeId"
                                }), EXT_ALIAS, "gradeId", aliasGradeDetail, "id", true);

                // When set, the filter applies to both the course membership and the user row. An
                // unavailable user is omitted even if the membership is available.
                if (excludeUnavailableUsers) {
                    final Criteria c = joinQuery.getCriteria();
                    c.add(c.createBuilder(COURSE_MEMBERSHIP_ALIAS).equal("IsAvailable", true));
                    c.add(c.createBuilder(USER_ALIAS).equal("IsAvailable", true));
                }
            }
        });
    }

    /**
     * Load the UserIds against a list of specific Ids of grades saved in the grade center
     *
     * @param gradeIds A list of unique Ids of grades saved in the grade center
     * @return a map of gradeId to UserId
     */
    public Map<Id, Id> loadByGradebookGrade(List<Id> gradeIds) {
        return loadByEntityIds(gradeIds, new QueryPrepare() {
            @Override
            public void prepare(final SimpleJoinQuery joinQuery) {
                // Path: user -> course membership -> grade detail (on courseUserId).
                joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, COURSE_MEMBERSHIP_ALIAS,
                        "UserId", "id", false);
                joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner,
                        new FilteredDbObjectMap(AnnotationMappingFactory.getMap(GradeDetail.class), new String[]{
                                "id", "courseUserId"
                        }), EXT_ALIAS, "courseUserId", COURSE_MEMBERSHIP_ALIAS, "id", true);
            }
        });
    }

    /**
     * Load UserIds against a list of external Ids.
     */
    public Map<Id, Id> loadByEntityIds(List<Id> ids, QueryPrepare preparer) {
        // An empty list returns an immutable empty map and runs no query. A null list throws
        // NullPointerException.
        if (ids.size() == 0) {
            return Collections.emptyMap();
        }

        final String userAlias = USER_ALIAS;
        // The first id's data type is used for every key in the result, so all ids in the list
        // must share one data type.
        final DataType keyIdDataType = ids.get(0).getDataType();
        final SimpleJoinQuery selectQuery = new SimpleJoinQuery(_dao.getDAOSupport().getMap(), userAlias);
        final Map<Id, Id> results = new HashMap<Id, Id>();

        preparer.prepare(selectQuery);
        selectQuery.setRowHandler(new RowHandler() {
            @Override
            public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
                // Keys are the entity pk1 and values are the user pk1. If an entity matches more
                // than one row, only the last user read is kept.
                results.put(Id.generateId(keyIdDataType, rst.getLong(EXT_ALIAS + "__pk1")),
                        Id.generateId(User.DATA_TYPE, rst.getLong(userAlias + "__pk1")));
                return null;
            }
        });

        final Criteria c = selectQuery.getCriteria();
        c.add(c.createBuilder(EXT_ALIAS).in("id", ids.toArray(new Id[0])));

        _dao.getDAOSupport().execute(selectQuery);

        return results;
    }

    private static class UserInternalDAO extends SimpleDAO<User> {
        public UserInternalDAO() {
            // Filtered to the id column only, because the resolver only reads usr__pk1.
            super(new FilteredDbObjectMap(UserDbMap.MAP, new String[]{"id"}));
        }

        // Widens visibility for use in this class
        @Override
        public DAOSupport<User> getDAOSupport() {
            return super.getDAOSupport();
        }
    }

    /**
     * Adds the joins (and any criteria) that link the ext alias to the user alias.
     */
    private static interface QueryPrepare {
        void prepare(SimpleJoinQuery joinQuery);
    }
}
