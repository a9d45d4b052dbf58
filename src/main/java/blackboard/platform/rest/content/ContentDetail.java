package blackboard.platform.rest.content;

import blackboard.data.content.Content;

/**
 * The handler-specific part of a content item in the REST layer.
 */
public interface ContentDetail
{
  /**
   * @return the handle of the content handler of the item.
   */
  String getContentHandler();

  /**
   * Check the item may be saved in its place, and prepare it for saving.
   */
  void validateAndPrepareContent(Content content) throws ContentHandlerException;

  /**
   * Leave out what a user who may only partly see the item must not see.
   */
  void setPartiallyVisible();
}
