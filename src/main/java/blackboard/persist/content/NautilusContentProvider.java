package blackboard.persist.content;

import java.util.List;

/**
 * Extension that names further content handlers whose items send notifications.
 */
public interface NautilusContentProvider
{
  /**
   * Handler names to add to those whose items send notifications.
   */
  public List<String> getContentHandlers();
}
