/*
 * Loads and saves FullAttempt rows through the SimpleDAO mapping. Every get() call builds a fresh
 * DAO. Attempts can be loaded for a whole course with a join through grades and gradable items,
 * for one group attempt, or by their assessment-domain result id.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Reference;

import java.util.List;

/**
 * DAO for the FullAttempt class
 */
public final class FullAttemptDAO extends SimpleDAO<FullAttempt>
{

    private FullAttemptDAO()
    {
        super(FullAttempt.class);
    }

    public static FullAttemptDAO get()
    {
        return new FullAttemptDAO();
    }

    @Override
    public void persist(FullAttempt attempt)
    {
        // This only passes the attempt on to SimpleDAO's persist.
        super.persist(attempt);
    }

    /**
     * Returns attempts for a particular course.
     *
     * @param courseId course id
     * @return attempts
     */
    public List<FullAttempt> getFullAttemptByCourse(Id courseId)
    {
        // A null or unset course id is rejected with an IllegalArgumentException whose message
        // includes the value passed in.
        if (courseId != null && courseId.isSet())
        {
            SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "a");
            q.setSingleObject(true);
            // The join runs from attempt "a" to grade "g", where g.id equals a.gradeId. It then
            // reaches gradable item "m" through the criterion below, m.id = g.gradableItemId. Only
            // items in the course that are not deleted are kept.
            q.addJoin(SimpleJoinQuery.JoinType.Inner, GradeDetailDAO.get().getMap(), "g", "id", "gradeId", false);
            Criteria c = q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "m", false).getCriteria();
            CriterionBuilder m = c.createBuilder("m");
            c.add(m.equal("courseId", courseId));
            c.add(m.equal("deleted", false));
            c.add(m.equal("id", new Reference("g", "gradableItemId")));
            return this.getDAOSupport().loadList(q);
        }
        else
        {
            throw new IllegalArgumentException("courseId=" + courseId);
        }
    }


    public List<FullAttempt> loadFullAttemptsByGroupAttempt(Id groupAttemptId)
    {
        SimpleSelectQuery q = new SimpleSelectQuery(this.getDAOSupport().getMap());
        // Every attempt whose groupAttemptId equals the given id is returned as a list.
        q.addWhere("groupAttemptId", groupAttemptId);
        return this.getDAOSupport().loadList(q);
    }

    
    public FullAttempt loadByQtiResultId(Id qtiResultId)
            throws KeyNotFoundException, PersistenceRuntimeException 
    {
        SimpleSelectQuery q = new SimpleSelectQuery(this.getDAOSupport().getMap());
        // This matches on the field mapped to qti_result_data_pk1. The method declares
        // KeyNotFoundException, which covers the case where no attempt has that result id.
        q.addWhere("assessmentAttemptId", qtiResultId);
        return this.getDAOSupport().load(q);
    }
}
