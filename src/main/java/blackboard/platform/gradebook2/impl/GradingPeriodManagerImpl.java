/*
 * Exposes grading period operations by putting each call behind a full gradebook access check and
 * then delegating to a single GradingPeriodDAO. The _securityCheck flag set at construction is
 * passed to each check, except in validateGradingPeriodBelongsToCourse, which passes true.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingPeriodManager;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

public class GradingPeriodManagerImpl implements GradingPeriodManager
{
  private final GradingPeriodDAO _gradingPeriodDAO = new GradingPeriodDAO();
  /**
   * Passed to GradebookSecurityUtil.checkFullGradebookAccess by the access checks; what it changes
   * is decided inside that utility.
   */
  protected final boolean _securityCheck;

  GradingPeriodManagerImpl(boolean securityCheck)
  {
    _securityCheck = securityCheck;
  }

  @Override
  public GradingPeriod getGradingPeriod(Id gradingPointId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _gradingPeriodDAO.loadById(gradingPointId);
  }

	@Override
	public List<GradingPeriod> getGradingPeriods(Id courseId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _gradingPeriodDAO.getGradingPeriodsByCourse(courseId);
  }

  @Override
  public void removeGradingPeriod(Id id) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradingPeriodDAO.deleteById(id);
  }

  @Override
  public void updateGradingPeriodPosition(Id gradingPeriodId, int position) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradingPeriodDAO.updatePostion(gradingPeriodId, position);
  }

  @Override
  public void associatePeriodToItems(GradingPeriod gp) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradingPeriodDAO.associatePeriodToItems(gp);
  }

  @Override
  public void createGradingPeriod(GradingPeriod g, boolean associate) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    
    // New periods are placed after the last existing one
    if(g.getId() == null || g.getId().equals(Id.UNSET_ID))
    {
      g.setPosition(_gradingPeriodDAO.getMaxPosition(g.getCourseId()) + 1);
    }

    _gradingPeriodDAO.persist(g);

    // Association runs after persist because the update writes g.getId() into the matched items.
    if (associate)
    {
      _gradingPeriodDAO.associatePeriodToItems(g);
    }
  }

	@Override
	public boolean validateGradingPeriodBelongsToCourse(Id periodId, Id courseId) throws BbSecurityException, PersistenceRuntimeException {
		boolean belongs = false;
		GradebookSecurityUtil.checkFullGradebookAccess(true);
		// Loads all periods of the course and scans them one by one. A course with no periods, or
		// a period id from another course, gives false.
		List<GradingPeriod> allPeriodForTheCourse = getGradingPeriods(courseId);
		for(GradingPeriod gp : allPeriodForTheCourse) {
			if(gp.getId().equals(periodId)) {
				belongs = true;
				break;
			}
		}
		return belongs;
	}
}
