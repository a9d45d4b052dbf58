package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.util.singleton.OneTimeSingletonOperation;

import java.util.List;

/**
 * One-time per course upgrade that folds fake attempts of ultra courses into their grade details.
 */
public class RemoveFakeAttemptOperation implements OneTimeSingletonOperation
{

  private Id _courseId;
  private int _version;
  
  public RemoveFakeAttemptOperation(Id courseId, int version)
  {
      _courseId = courseId;
      _version  = version;
  }
  
  @Override
  public void execute() throws Exception
  {
    //only ultra courses have faked attempts to remove
    Course crs = CourseDbLoader.Default.getInstance().loadById(_courseId);
    
    boolean isUltra = crs.getUltraStatus().isUltra();
    
    if( isUltra) {
    
      AttemptDAO attemptDao = AttemptDAO.get();
      GradeDetailDAO gradeDetailDao = GradeDetailDAO.get();
      
      List<AttemptDetail> fakeAttemptList = attemptDao.getFakeAttemptsByCourse(_courseId);     
     
      
      //move each faked attempt into its grade detail, depending on its status
      for (AttemptDetail ad : fakeAttemptList)
      {
        GradeDetail gd = gradeDetailDao.loadById(ad.getGradeId());        
        
        // Completed attempts set the manual grade; any other status goes to pending fields so the
        // shown overall grade is unchanged.
        if (ad.getStatus().equals(AttemptStatus.COMPLETED))
        {
          //update Manual Grade/Score   
          gd.setManualGrade( ad.getGrade() );
          gd.setManualScore( ad.getScore() );
        }
        else
        {
          //update pending manual grade/score so we don't change the overall grade
          gd.setPendingManualGrade( ad.getGrade() );
          gd.setPendingManualScore( ad.getScore() );
        }
        
        //override date, instructor comments
        gd.setOverrideDate( ad.getFirstGradedDate() );
        gd.setInstructorComments( ad.getInstructorNotes() );
        
        // The grade detail is saved before the attempt is deleted, so a failure between them
        // leaves the attempt in place.
        gradeDetailDao.persist(gd);
  
        //delete the attempt
        attemptDao.deleteById(ad.getId());       
      }
    }
    
    //update course upgrade version
    GradebookSettingsDAO.get().setUpgradeVersion(_courseId, _version);

  }

  @Override
  public String getLockId()
  {
    // The lock is per course, so different courses can run this operation at the same time.
    return  "FAKE_ATTEMPT_REMOVAL" + _courseId.toExternalString();
  }
}
