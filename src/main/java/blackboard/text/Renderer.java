package blackboard.text;

/**
 * Renders an object as HTML: the opening markup, the whole markup and the closing markup.
 */
public interface Renderer
{
  StringBuffer getStartHtml();

  StringBuffer getHtml();

  StringBuffer getEndHtml();
}
