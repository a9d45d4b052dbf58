package blackboard.data.gradebook.impl;

/**
 * @see Outcome
 */
public class CalculatedOutcome extends Outcome
{
   private static final long serialVersionUID = 3033225637449360174L;
   
   /**
    * Possible score
    */
   private float _possible = 0.0F;

   /**
    * Returns corresponding HTML grade based on specified outcome definition and scale
    * 
    * @param definition
    * @param scale
    * @return HTML grade
    */
   @Override
   public String getHTMLGrade(OutcomeDefinition definition, OutcomeDefinitionScale scale)
   {
      // With unscored attempts ignored, the grade is scaled against this outcome's own possible
      // value rather than the one the base class uses.
      if (definition.isIgnoreUnscoredAttempts())
      {
         return scale.getHTMLGrade(getGrade(), getScore(), getPossible());
      }
      else
      {
         return super.getHTMLGrade(definition, scale);
      }
   }

   /**
    * Returns corresponding text grade based on specified outcome definition and scale
    * 
    * @param definition
    * @param scale
    * @return text grade
    */
   @Override
   public String getTextGrade(OutcomeDefinition definition, OutcomeDefinitionScale scale)
   {
      // Same rule as the HTML grade: the stored possible is used only when unscored attempts are
      // ignored.
      if (definition.isIgnoreUnscoredAttempts())
      {
         return scale.getTextGrade(getGrade(), getScore(), getPossible());
      }
      else
      {
         return super.getTextGrade(definition, scale);
      }
   }

   /**
    * Returns the possible points
    * 
    * @return possible
    */
   public float getPossible()
   {
      return _possible;
   }

   /**
    * Return the possible points
    * 
    * @return possible
    */
   public float getPossible(OutcomeDefinition od)
   {
      // For example, with a stored possible of 10 and a score of 12, the definition's possible is
      // returned instead.
      if (getPossible() < getScore())
      {
         // Score exceeds the stored possible, so use the definition's current possible value.
         return od.getPossible();
      }
      return _possible;
   }

   /**
    * Sets the possible points
    * 
    * @param possible
    */
   public void setPossible(float possible)
   {
      _possible = possible;
   }
}
