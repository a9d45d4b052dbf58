package blackboard.platform.gradebook2.performancecode;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;

import java.util.List;

/**
 * PerformanceCodeDAO
 */
public class PerformanceCodeDAO extends SimpleDAO<PerformanceCode>
{
    public PerformanceCodeDAO()
    {
        super(PerformanceCode.class);
    }
    
    
    /**
     * Returns every code whose course Id matches; empty when the course has none.
     */
    public List<PerformanceCode> getCodesByCourseId(Id courseId)
    {
        SelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
        Criteria criteria = query.getCriteria();
        
        criteria.add(criteria.equal("courseId", courseId));
        
        return getDAOSupport().loadList(query);
    }

    /**
     * Delete a Performance Code according to its unique id. 
     * The code being deleted has to come from the same course as the courseId as passed in.
     *
     * @param courseId The code being deleted has to be in this course
     * @param codeId   The id of the database record that holds the code.
     */
    public void deleteCode(Id courseId, Id codeId)
    {
        // The course criterion narrows the delete, so an Id from another course deletes nothing.
        DeleteQuery query = new DeleteQuery(getDAOSupport().getMap(), codeId);
        
        Criteria criteria = query.getCriteria();
        
        criteria.add(criteria.equal("courseId", courseId));
        getDAOSupport().execute(query);
    }
}
