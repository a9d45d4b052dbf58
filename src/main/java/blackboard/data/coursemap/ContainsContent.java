package blackboard.data.coursemap;

import blackboard.data.content.Content;

/**
 * A map item that stands for a content item.
 */
public interface ContainsContent
{
  /**
   * Lets map code reach an item's content without knowing the item's class.
   */
  public Content getContent();
}
