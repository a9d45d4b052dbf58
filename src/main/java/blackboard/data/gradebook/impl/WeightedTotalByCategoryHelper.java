/*
 * Builds a weighted total from non-calculated outcome definitions. Each item contributes its score
 * ratio times its weight. The calculated definition's possible starts at zero and grows by each
 * item's weight. Setup either takes the course's categories from the caller or loads them by
 * course id, stores them, then hands off to the parent setup. When unscored attempts are ignored,
 * each student's own possible is also raised item by item.
 */
package blackboard.data.gradebook.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class WeightedTotalByCategoryHelper extends CalculatedOutcomeDefinitionHelper
{
  /**
   * Categories for the course, set by setup and null until then.
   */
  List<OutcomeDefinitionCategory> _outcomeDefCategories = null;

  public final void setup(OutcomeDefinition calculatedOutcomeDefinition, Iterator<OutcomeDefinition> nonCalculatedOutcomeDefinitionIterator,
      List<OutcomeDefinitionCategory> outcomeDefCategories, List<CourseMembership> courseMemberships)
  {
    _outcomeDefCategories = outcomeDefCategories;

    super.setup(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinitionIterator, courseMemberships);
  }

  @Override
  public void setup(OutcomeDefinition calculatedOutcomeDefinition, Iterator<OutcomeDefinition> nonCalculatedOutcomeDefinitionIterator,
      List<CourseMembership> courseMemberships)
  {
    // Get the list of OutcomeDefinitionCategories for this course
    Id courseId = calculatedOutcomeDefinition.getCourseId();
    List<OutcomeDefinitionCategory> outcomeDefinitionCategories;
    try
    {
      OutcomeDefinitionCategoryDbLoader odcLoader = OutcomeDefinitionCategoryDbLoader.Default.getInstance();
      outcomeDefinitionCategories = odcLoader.loadByCourseId(courseId);
    }
    catch (PersistenceException e)
    {
      // A load failure surfaces as an unchecked exception carrying the PersistenceException as its
      // cause.
      throw new RuntimeException(e);
    }
    
    //Pass through to the above setup method
    this.setup(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinitionIterator, outcomeDefinitionCategories, courseMemberships);
  }
    
  @Override
  protected float getInitPossible()
  {
    // Possible starts at zero because setupPossible adds each item's weight in turn, so weights 20
    // and 30 give 50.
    return 0.0f;
  }

  @Override
  protected float calculateScore(OutcomeDefinition nonCalcOutcomeDef, Outcome outcome)
  {
    float catPoints = 0.0f;
    float catCount = 0.0f;
    float score = 0.0f;

    // Items that are not scorable or have no positive possible add nothing, which also keeps the
    // division off zero. Example: score 8 of possible 10 with weight 20 gives 0.8 times 20, or 16.
    if (nonCalcOutcomeDef.isScorable() && nonCalcOutcomeDef.getPossible() > 0.0f)
    {
      catCount++;
      catPoints += outcome.getScore() / nonCalcOutcomeDef.getPossible();
    }

    if (catCount > 0.0f) score = catPoints * nonCalcOutcomeDef.getWeight();

    return score;
  }

  @Override
  protected void addAttempts(OutcomeDefinition calculatedOutcomeDefinition, OutcomeDefinition nonCalculatedOutcomeDefinition)
  {
    super.addAttempts(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinition);
    setupPossible(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinition);
  }

  private void setupPossible(OutcomeDefinition calculatedOutcomeDefinition, OutcomeDefinition nonCalculatedOutcomeDefinition)
  {
    // When unscored attempts are ignored, add the weight to each completed outcome's possible
    if (calculatedOutcomeDefinition.isIgnoreUnscoredAttempts())
    {
      // Only outcomes whose last attempt status is complete are visited, and each matching
      // student's calculated outcome gets the item's weight added to its own possible.
      Outcome[] nonCalcOutcomes = nonCalculatedOutcomeDefinition.getOutcomes(true);
      List<Outcome> nonCalcOutcomesList = Arrays.asList(nonCalcOutcomes);
      for(Iterator<Outcome> i = new FilterIterator<Outcome>(nonCalcOutcomesList.iterator(), new IsOutcomeLastAttemptStatusCompleteFilter(true)); i.hasNext(); )
      {
        Outcome nonCalcOutcome = i.next();
        CalculatedOutcome calcOutcome = getOutcome(calculatedOutcomeDefinition, nonCalcOutcome.getCourseMembershipId());
        setPossible(nonCalculatedOutcomeDefinition, calcOutcome, nonCalcOutcome);
      }
    }
    // The definition-wide possible gets the weight whether or not unscored attempts are ignored.
    calculatedOutcomeDefinition.setPossible(calculatedOutcomeDefinition.getPossible() + nonCalculatedOutcomeDefinition.getWeight());
  }

  private void setPossible(OutcomeDefinition nonCalculatedOutcomeDefinition, CalculatedOutcome calcOutcome, Outcome nonCalcOutcome)
  {
    // The weight is skipped only when the score is missing and the grade is null. An outcome
    // graded "!", or one with a grade but no score, still adds it.
    if((nonCalcOutcome.getScore(false) == null) || ("!".equals(nonCalcOutcome.getGrade())) )
    {
      //unscored attempt
      if( nonCalcOutcome.getGrade() != null)
        calcOutcome.setPossible(calcOutcome.getPossible() + nonCalculatedOutcomeDefinition.getWeight());
        
    }
    else
    {
      calcOutcome.setPossible(calcOutcome.getPossible() + nonCalculatedOutcomeDefinition.getWeight());
    }
  }

}
