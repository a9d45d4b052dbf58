/*
 * Manages performance codes straight through PerformanceCodeDAO with no permission checks.
 * PerformanceCodeManagerFactory shares one instance for unchecked use and subclasses it to add
 * checks. A single lookup goes through the batch lookup, and deletion clears calculated grades
 * tied to the code before the code row itself.
 */
package blackboard.platform.gradebook2.performancecode;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class PerformanceCodeManagerImpl implements PerformanceCodeManager
{
    /**
     * Protected so the checking subclass can call deleteCode with a course filter instead of
     * deleteById.
     */
    protected PerformanceCodeDAO _dao;
    
    protected PerformanceCodeManagerImpl()
    {
        _dao = new PerformanceCodeDAO();
    }
    
    public PerformanceCode getPerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException
    {
        // Reuses the batch lookup with one Id; an empty result means no row and becomes
        // KeyNotFoundException, otherwise the first element is returned.
        List<PerformanceCode> performanceCodes = getPerformanceCodes(id);
        
        if (performanceCodes.isEmpty())
          throw new KeyNotFoundException(String.format("Performance code \"%s\" is not found", id));
        
        return performanceCodes.get(0); 
    }

    public List<PerformanceCode> getPerformanceCodes(Id ...ids) throws BbSecurityException
    {
        // Null entries from loadByIds are filtered out in place, so the list can be shorter than
        // ids and positions need not line up with the input.
        List<PerformanceCode> results = _dao.loadByIds(Arrays.asList(ids));
        
        // Remove nulls from the returned list if they exist.
        
        CollectionUtils.filter(results, new Predicate() {
            public boolean evaluate(Object object) {
                return object != null;
            }
        });
        
        return results;
    }
    
    public List<PerformanceCode> getPerformanceCodesByCourseId(Id courseId) throws BbSecurityException
    {
        return _dao.getCodesByCourseId(courseId);
    }
    
    public void deletePerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException
    {
        // Calculated grades built on this code go first so none are left pointing at a deleted
        // code; here deletion is by code Id alone, with no course filter.
        GradeDetailDAO.get().deleteCalculatedGradesByPerfCodeId(id);
      
        _dao.deleteById(id);
    }
    
    public PerformanceCode updatePerformanceCode(PerformanceCode performanceCode) throws BbSecurityException
    {
        _dao.update(performanceCode);
        
        return performanceCode;
    } 

    public PerformanceCode createPerformanceCode(PerformanceCode performanceCode)  throws BbSecurityException
    {
        // An object already holding a valid primary key is refused, so create never writes over an
        // existing row.
        if (Id.isValidPkId(performanceCode.getId())) {
          throw new PersistenceRuntimeException(String.format("Performance code \"%s\" already exists", performanceCode.getId()));
        }
        
        _dao.persist(performanceCode);
        
        return performanceCode;
    }
}
