package blackboard.platform.gradebook2.performancecode;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * PerformanceCodeManager is the public interface for the management of Performance Codes in the gradebook
 */
public interface PerformanceCodeManager
{
    /**
     * Gets the performance code specified by Id. An implementation of this class can optionally implement 
     * a security check to verify the performance code is in the context of the current course.
     *
     * @param id Id of the performance code to be loaded
     * @return PerformanceCode object
     * @throws BbSecurityException Security authorization error
     * @throws KeyNotFoundException if the Id does not reference a performance code
     */
    public PerformanceCode getPerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException;
    
    /**
     * Gets multiple performance codes in the same batched fetch
     * 
     * @param ids Ids of performance codes to be fetched
     * @return List of PerformanceCode objects; results may not match exactly with Id list if any Id does not have a
     *         matching performance code
     * 
     * @throws BbSecurityException Security authorization error
     */
    public List<PerformanceCode> getPerformanceCodes(Id... ids) throws BbSecurityException;
    
    /**
     * Gets all performance codes associated with a course
     * 
     * @param courseId Id of course
     * @return List of PerformanceCode objects
     * @throws BbSecurityException Security authorization error
     */
    public List<PerformanceCode> getPerformanceCodesByCourseId(Id courseId) throws BbSecurityException;
    
    /**
     * Delete the specified performance code
     * 
     * @param id Id of the performance code to be deleted
     * @throws BbSecurityException Security authorization error
     * @throws KeyNotFoundException if the Id does not reference a performance code
     */
    @Transaction
    public void deletePerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException;
    
    /** 
     * Updates a performance code
     * 
     * @param performanceCode performance code object, which must exist and must have valid properties
     * @return the performance code object updated (may have additional server-side modifications)
     * @throws BbSecurityException Security authorization error
     */
    public PerformanceCode updatePerformanceCode(PerformanceCode performanceCode) throws BbSecurityException;

    /** Creates a performance code
     * 
     * @param performanceCode performance code object, which must not exist (have an ID) but must have valid properties
     * @return the performance code object updated (now with an id)
     * @throws BbSecurityException Security authorization error
     */
    public PerformanceCode createPerformanceCode(PerformanceCode performanceCode)  throws BbSecurityException;
}
