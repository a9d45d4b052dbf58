package blackboard.platform.contentsystem.data.artifact;

/**
 * An artifact (a reusable HTML fragment) saved in the content system, with its content.
 */
public class ArtifactFile
{
  /**
   * Null until setContent is called; the content is kept as given.
   */
  private String _content;

  public String getContent()
  {
    return _content;
  }

  public void setContent(String content)
  {
    _content = content;
  }
}
