package blackboard.platform.servlet;

/**
 * A piece of HTML to place at the top or the bottom of the page body.
 */
public class HtmlSnippet
{
  private final String _content;
  private final boolean _top;

  /**
   * top true places the content at the top of the body, false at the bottom.
   */
  public HtmlSnippet(String content, boolean top)
  {
    _content = content;
    _top = top;
  }

  public String getContent()
  {
    return _content;
  }

  public boolean getTop()
  {
    return _top;
  }
}
