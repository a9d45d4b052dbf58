package blackboard.platform.gradebook2.performancecode;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

public class PerformanceCodeManagerFactory
{

    /**
     * Shared instance with no security checks.
     */
    private static final PerformanceCodeManager _manager = new PerformanceCodeManagerImpl();
    
    public static PerformanceCodeManager getInstance()
    {
        return _manager;
    }
    
    /**
     * A new instance on each call that checks gradebook rights and that each code belongs to the
     * current context course.
     */
    public static PerformanceCodeManager getInstanceWithSecurityCheck()
    {
        return new PerformanceCodeManagerImpl()
        {
            private void doSecurityCheck(PerformanceCode... pcs) throws BbSecurityException
            {
                // check to see that all course IDs in these items match the context we're working with
                Course currentCourse = ContextManagerFactory.getInstance().getContext().getCourse();
                
                // check each performance code for proper parentage
                for(PerformanceCode pc : pcs)
                {
                    // Compares the context course with each code's course, so a code with a null
                    // course Id fails the check.
                    if (!currentCourse.getId().equals(pc.getCourseId()))
                    {
                        throw new BbSecurityException("Course Id in performance code does not match to the context");
                    }
                }
            }
            
            @Override
            public PerformanceCode getPerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException
            {
             // any user with a full set of gradebook access needs to be able view performance codes
                GradebookSecurityUtil.checkCanViewUsersGrades(true);
                
                // Loading happens before the course check, so a missing Id throws
                // KeyNotFoundException and not a security error.
                PerformanceCode pc = super.getPerformanceCode(id);
                
                doSecurityCheck(pc);
                
                return pc;
            }

            @Override
            public List<PerformanceCode> getPerformanceCodes(Id... ids) throws BbSecurityException
            {
             // any user with a full set of gradebook access needs to be able view performance codes
                GradebookSecurityUtil.checkCanViewUsersGrades(true);

                List<PerformanceCode> performanceCodes = super.getPerformanceCodes(ids);
                
                // One foreign code fails the whole call; an empty result passes unchecked.
                doSecurityCheck(performanceCodes.toArray(new PerformanceCode[0]));
                
                return performanceCodes;
              }

            @Override
            public List<PerformanceCode> getPerformanceCodesByCourseId(Id courseId) throws BbSecurityException
            {
             // any user with a full set of gradebook access needs to be able view performance codes
                GradebookSecurityUtil.checkCanViewUsersGrades(true);

                List<PerformanceCode> performanceCodes = super.getPerformanceCodesByCourseId(courseId);
                
                doSecurityCheck(performanceCodes.toArray(new PerformanceCode[0]));

                return performanceCodes;
            }

            @Override
            public void deletePerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException
            {
                GradebookSecurityUtil.checkFullGradebookAccess(true);

                // Uses the context course rather than the code's own course, so grades and the
                // code are only deleted within the current course.
                Id courseId = ContextManagerFactory.getInstance().getContext().getCourseId();

                // first, delete all existing grades based off this code being deleted, id'd by perf code id
                GradeDetailDAO.get().deleteCalculatedGradesByCourseIdAndPerfCodeId(courseId, id);
                
                // now that all grades are deleted based of this perf codes, delete the perf code itself
                _dao.deleteCode(courseId, id);
            }

            @Override
            public PerformanceCode updatePerformanceCode(PerformanceCode performanceCode) throws BbSecurityException
            {
                GradebookSecurityUtil.checkFullGradebookAccess(true);

                // Checks the course Id held by the given object and the one stored for it.
                doSecurityCheck(performanceCode);
                try
                {
                    doSecurityCheck(super.getPerformanceCode(performanceCode.getId()));
                }
                catch (KeyNotFoundException e)
                {
                    // nothing stored under this Id, so no other course's code can be changed
                }
                
                return super.updatePerformanceCode(performanceCode);
            }
            
            @Override
            public PerformanceCode createPerformanceCode(PerformanceCode performanceCode) throws BbSecurityException
            {
                GradebookSecurityUtil.checkFullGradebookAccess(true);

                doSecurityCheck(performanceCode);
                
                return super.createPerformanceCode(performanceCode);
            }          
        };
    }
}
