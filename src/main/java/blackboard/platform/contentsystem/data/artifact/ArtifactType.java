package blackboard.platform.contentsystem.data.artifact;

/**
 * The kinds of artifacts the content system keeps.
 */
public enum ArtifactType
{
  LearningObject, Portfolio;

  /**
   * @return the type of the name (case ignored), or null if there is none.
   */
  public static ArtifactType fromName(String name)
  {
    // equalsIgnoreCase is false for null, so a null name falls through and yields null.
    for (ArtifactType type : values())
    {
      if (type.name().equalsIgnoreCase(name))
      {
        return type;
      }
    }
    return null;
  }
}
