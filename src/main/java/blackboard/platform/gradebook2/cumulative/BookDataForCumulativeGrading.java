package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Grade data read and written while cumulative grades are calculated; calculated results are added
 * back so later formulas can see them.
 */
public interface BookDataForCumulativeGrading
{

  /**
   * This method returns a gradable item's formula
   *
   * @return Returns a gradable item's formula
   */
  public CumulativeGradingFormula getFormula(Id itemId);

  /**
   * Returns a list of gradable items for the gradebook.
   * @return
   */
  public List<GradableItem> getGradableItems();

  /**
   * This method returns the GradableItem given the itemId
   *
   * @return Returns the GradableItem for the specified itemId
   */
  public GradableItem getItem(Id itemId);

  /**
   * This method gets the grade for the specified student and gradable item
   *
   * @return Returns the grade for the specified student and gradable item
   */
  public GradeWithAttemptScore get(Id studentId, Id itemId);

  /**
   * Returns the number of ungraded attempts for the specified student, grade item and its children
   * @param userId The id of the student
   * @param itemId The id of the gradable item
   * @return
   */
  public Integer getUngradedItemCount(Id userId, Id itemId);

  /**
   * Records a calculated result for the student and item so later lookups, such as getByStudent,
   * include it.
   */
  public void addCalculatedResult(Id userId, Id itemId, Result result);

  /**
   * Item ids in the given category; CategoryGrading relies on the order only through later
   * sorting.
   */
  public List<Id> getCategoryGradeItems(Id CumulativeItemId);

  public void runCumulativeGrading();

  /**
   * This method returns a map of item id to GradeWithAttemptScore for the given student, including the calculated
   * scores.
   * @param userId
   * @return
   */
  public Map<Id, GradeWithAttemptScore> getByStudent(Id userId);

  /**
   *
   * @return the collection of all the computed grades calculated as of now.
   */
  Collection<GradeWithAttemptScore> getComputedGrades();
  
  /**
   * When true, scores are read through the ready-to-post variant of getScoreValue and isIgnored.
   */
  boolean isCalculateReadyToPostGrade();
}
