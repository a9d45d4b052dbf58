package blackboard.data.content;

/**
 * One section of a lesson plan; its value is HTML text.
 */
public class LessonPlanComponent
{
  private String _value;
  /**
   * Defaults to false. Nothing here scans the value, so callers must set it whenever the text
   * holds file links.
   */
  private boolean _embeddedLinks;

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }

  /**
   * Whether the text holds links to files that must be registered with the content system.
   */
  public boolean hasEmbeddedLinks()
  {
    return _embeddedLinks;
  }

  public void setEmbeddedLinks(boolean embeddedLinks)
  {
    _embeddedLinks = embeddedLinks;
  }
}
