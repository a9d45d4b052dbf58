/*
 * Loads and saves the users assigned to one delegated grader. loadAllByGrader reads every stored
 * row for a grader into a set. persist(Id, Collection) compares those rows with a new collection:
 * it deletes the rows that are no longer wanted, checks that each new user belongs to the grader,
 * and stores only the users not already saved. loadStudentsWithNoStagedAttempts runs a named
 * external query and builds each user by hand from the columns of the result.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.DelegatedGraderUser;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class  DelegatedGraderUserDAO extends SimpleDAO<DelegatedGraderUser> {

    private DelegatedGraderUserDAO() {
        super(DelegatedGraderUser.class, "Grade");
    }

    public static DelegatedGraderUserDAO get() {
        // Each call creates a new DAO instance; no instance is shared between calls.
        return new DelegatedGraderUserDAO();
    }

    public Set<DelegatedGraderUser> loadAllByGrader(Id id) {
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());

        Criteria c = q.getCriteria();
        CriterionBuilder cb = c.createBuilder();
        c.add(cb.equal("delegatedGraderId", id));

        List<DelegatedGraderUser> rawList = getDAOSupport().loadList(q);
        // Copying into a HashSet merges rows that DelegatedGraderUser's equals treats as the same.
        // That same equality is what persist later uses in its contains checks.
        Set<DelegatedGraderUser> delegatedGraderUsers = new HashSet<DelegatedGraderUser>();
        delegatedGraderUsers.addAll(rawList);
        return delegatedGraderUsers;
    }

    public void persist(Id delegatedGraderId,
                        Collection<DelegatedGraderUser> delegatedUsers) {

        Set<DelegatedGraderUser> current = loadAllByGrader(delegatedGraderId);

        if (current != null) {
            // delete any from current that were not in the new list
            for (DelegatedGraderUser cur : current) {
                // A null collection means nothing is wanted, so every stored row for this grader
                // is deleted.
                if (delegatedUsers == null || !delegatedUsers.contains(cur)) {
                    deleteById(cur.getId());
                }
            }
        }

        if (delegatedUsers != null) {
            for (DelegatedGraderUser user : delegatedUsers) {
                // make sure the delegatedGraderId matches what is expected,
                // otherwise we could easily do the wrong thing...
                if (!user.getDelegatedGraderId().equals(delegatedGraderId)) {
                    // When this throws, rows missing from the new collection have already been
                    // deleted by the loop above. Users earlier in the iteration may also have been
                    // saved.
                    throw new IllegalArgumentException("Attempting to save a delegated grader group for a mismatched grader");
                }
                // users that are already stored need no further work
                if (current != null && current.contains(user)) {
                    continue;
                }
                // This calls the single-object persist inherited from SimpleDAO, not this
                // two-argument overload.
                persist(user);
            }
        }
    }

    public Set<DelegatedGraderUser> loadStudentsWithNoStagedAttempts(Id delegatedGraderId,
                                                                          Id gradableItemId, Id graderUserId){
        String queryName = "gradebook2/gradebook/gradebook.load_students_with_no_staged_attempts";

        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName);
        query.setValue("delegated_grader_id", delegatedGraderId);
        query.setValue("item_id", gradableItemId);
        query.setValue("grader_user_id", graderUserId);

        final Set<DelegatedGraderUser> delegatedGraderUsers = new HashSet<DelegatedGraderUser>();

        // The handler adds its results to the set declared outside it and returns an empty list,
        // so run() produces nothing else to use.
        query.setResultHandler(new ResultHandler() {

            @Override
            public List<Object> processResults(SelectQuery selectQuery, ResultSet rst)
                    throws SQLException, PersistenceException {

                JdbcQueryHelper resultSetHelper = new JdbcQueryHelper(rst);

                while(rst.next()){
                    DelegatedGraderUser delegatedGraderUser = new DelegatedGraderUser();
                    // The columns are read by position: 1 is the row id, 2 is the course
                    // membership, 3 is the grader, and 4 is the fixed flag, stored as a yes/no
                    // value.
                    delegatedGraderUser.setId(resultSetHelper.getId(1, DelegatedGraderUser.DATA_TYPE));
                    delegatedGraderUser.setCourseUserId(resultSetHelper.getId(2, CourseMembership.DATA_TYPE));
                    delegatedGraderUser.setDelegatedGraderId(resultSetHelper.getId(3, DelegatedGrader.DATA_TYPE));
                    delegatedGraderUser.setFixedUser(resultSetHelper.getYesNo(4));
                    delegatedGraderUsers.add(delegatedGraderUser);
                }

                return Collections.emptyList();
            }
        });

        try {
            query.run();
        } catch (PersistenceException e) {
            // Failures are only logged. The caller gets back whatever was collected, which may be
            // empty, so it cannot tell a failed query from one that found no students.
            LogServiceFactory.getInstance().logError("Failed to load delegatedGraderUsers", e);
        }

        return delegatedGraderUsers;
    }

}
