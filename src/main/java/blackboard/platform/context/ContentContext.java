package blackboard.platform.context;

import blackboard.data.content.Content;
import blackboard.persist.Id;

/**
 * Represents a the content area of a request.  In some cases, this means actual document
 * content (in web mode), or, content in other contexts.
 */
public interface ContentContext
{
	/**
	 * Returns the Id of the content context.
	 * @return The Id of the content context.
	 */
  Id getContentId();

  /**
   * Returns the content in the content context.
   * @return The content in the content context.
   */
  Content getContent();

  /**
   * Returns the top available content in the context division.
   * @return the top available content in the context division.
   */
  Content getAvailableContent();
}
