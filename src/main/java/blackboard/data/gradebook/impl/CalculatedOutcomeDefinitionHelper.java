package blackboard.data.gradebook.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;

import java.util.Iterator;
import java.util.List;

/**
 * Computes a calculated outcome definition (a total column of the old API) from the other
 * definitions of its course: each member gets a calculated outcome whose score is the sum of what
 * calculateScore gives for each of the member's outcomes. Subclasses choose the scoring and the
 * starting points possible.
 */
public abstract class CalculatedOutcomeDefinitionHelper
{
  public void setup(OutcomeDefinition calculatedOutcomeDefinition, Iterator<OutcomeDefinition> nonCalculatedOutcomeDefinitionIterator,
      List<CourseMembership> courseMemberships)
  {
    // Points possible are reset before any outcome is added; each subclass chooses the starting
    // value.
    calculatedOutcomeDefinition.setPossible(getInitPossible());
    // One calculated outcome per membership is made before scoring, so only these members can
    // receive scores.
    for (CourseMembership membership : courseMemberships)
    {
      CalculatedOutcome outcome = new CalculatedOutcome();
      outcome.setCourseMembershipId(membership.getId());
      outcome.setOutcomeDefinitionId(calculatedOutcomeDefinition.getId());
      calculatedOutcomeDefinition.addOutcome(outcome);
    }
    // This uses up the iterator, so each setup needs a fresh one.
    while (nonCalculatedOutcomeDefinitionIterator.hasNext())
    {
      addAttempts(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinitionIterator.next());
    }
  }

  protected abstract float getInitPossible();

  protected abstract float calculateScore(OutcomeDefinition nonCalcOutcomeDef, Outcome outcome);

  /**
   * Adds the score of each outcome of the non-calculated definition to its member's calculated
   * outcome; outcomes of members outside the course memberships are skipped.
   */
  protected void addAttempts(OutcomeDefinition calculatedOutcomeDefinition, OutcomeDefinition nonCalculatedOutcomeDefinition)
  {
    for (Outcome outcome : nonCalculatedOutcomeDefinition.getOutcomes())
    {
      CalculatedOutcome calcOutcome = getOutcome(calculatedOutcomeDefinition, outcome.getCourseMembershipId());
      if (calcOutcome != null)
      {
        // A new outcome has no manual score, so the first addition starts from 0. For example,
        // scores 8 and 7 give 15.
        Float current = calcOutcome.getRawManualScore();
        float score = calculateScore(nonCalculatedOutcomeDefinition, outcome);
        calcOutcome.setManualScore((null == current ? 0.0f : current) + score);
      }
    }
  }

  /**
   * @return the member's calculated outcome, or null when setup made none for the member
   */
  protected CalculatedOutcome getOutcome(OutcomeDefinition calculatedOutcomeDefinition, Id courseMembershipId)
  {
    try
    {
      // A member without a calculated outcome throws NoSuchOutcomeException, and addAttempts then
      // skips that member.
      return (CalculatedOutcome) calculatedOutcomeDefinition.getOutcome(courseMembershipId);
    }
    catch (NoSuchOutcomeException e)
    {
      return null;
    }
  }
}
