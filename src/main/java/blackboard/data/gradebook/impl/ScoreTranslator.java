package blackboard.data.gradebook.impl;

/**
 * Translates the raw score of an outcome to and from its display form and its scaled value.
 */
public interface ScoreTranslator
{
  public String raw2display(float rawScore);

  /**
   * The reverse of raw2display, from display text back to a raw score.
   */
  public float display2raw(String displayScore);

  public float getScaledScore(float rawScore);
}
