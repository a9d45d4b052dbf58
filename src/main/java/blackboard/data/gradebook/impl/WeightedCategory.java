package blackboard.data.gradebook.impl;

/**
 * A weighted category of a course with the share of its weight that falls to each of its items.
 */
public class WeightedCategory
{
  /**
   * Unset fields read as their defaults: category id 0 and a weight share of 0.0.
   */
  private int _categoryId;
  private float _weightPerOutcomeDefinition;

  public int getCategoryId()
  {
    return _categoryId;
  }

  public void setCategoryId(int categoryId)
  {
    _categoryId = categoryId;
  }

  public float getWeightPerOutcomeDefinition()
  {
    return _weightPerOutcomeDefinition;
  }

  public void setWeightPerOutcomeDefinition(float weightPerOutcomeDefinition)
  {
    _weightPerOutcomeDefinition = weightPerOutcomeDefinition;
  }
}
