/*
 * Traces a walk over a content tree. visitContent pushes each item onto a stack and prints its id
 * path and text, and leaveContent pops it, so calls must nest.
 */
package blackboard.data.content;

import blackboard.util.BbSystemWrapper;

import java.util.Stack;

/**
 * The DebugContentVisitor is an example ContentVisitor
 * 
 * 
 */

public class DebugContentVisitor implements ContentVisitor
{
  public DebugContentVisitor()
  {
  }

  public void visitContent(Content content)
  {
    _path.push(content);

    BbSystemWrapper.println("Visit Element: " + this.getPath() + "\n"
        + content.toString());
  }

  public void leaveContent(Content content)
  {
    _path.pop();
  }

  /**
   * Joins external ids from root to current item; for example, a stack holding a then b gives
   * /a/b.
   */
  private String getPath()
  {
    StringBuilder result = new StringBuilder();

    for (int i = 0; i < _path.size(); i++)
    {
      result.append("/" + (_path.elementAt(i)).getId().toExternalString());
    }

    return result.toString();
  }

  protected Stack<Content> _path = new Stack<Content>();
}
