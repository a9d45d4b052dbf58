package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;

import java.util.Set;

/**
 * Provides a non-UI interface for cumulative grade calculations.
 *
 * The independent grade items supply the terms, and the CumulativeGrading object combines them into
 * the cumulative grade.
 */
public interface CumulativeGrading
{

  /**
   * Evaluate a grade for this student
   *  
   * @param student the id of the student that we are trying to compute a grade for
   * @param bookData  access to the grade data
   * @param currents   a list of grade items already taken into account, this is
   *                   the items that might or might not include this implementation of the Calculation
   * @return the computed result
   */
  Result evaluate(Id student, BookDataForCumulativeGrading bookData, Set<Id> currents) throws CyclicDependencyException;

  /**
   * Returns the set of independent grade item Ids that provide a term to the evaluate() method of
   * the implementing object, so that no grade items not affecting the cumulative are included.
   *
   * @param bookData
   * @param currents  a list of grade items already taken into account, this is
   * the items that might or might not include this implementation of the Calculation
   * @return an unordered set of the grade item Ids that might impact the result.
   *
   * @throws CyclicDependencyException
   *
   */
  Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> currents) throws CyclicDependencyException;

  /**
   * Convert this calculation (of cumulative items) to a string
   */
  public String toLocaleString(BookData bookData);

}
