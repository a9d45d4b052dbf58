package blackboard.data.content;

import blackboard.platform.api.PublicAPI;

/**
 * Aggregate interface. Used to identify CONTENT objects that
 * can be placed inside of other CONTENT objects.
 */
@PublicAPI
public interface Aggregate extends Folder
{

  /**
   * Determine if this object accepts the specified object type. Different
   * aggregate classes (folders and places such as syllabuses) will accept
   * different types of content objects.
   *
   * @param type The content handler for the type of object to add. This is
   *             the same value as the XSI type during an object import.
   * @return true if the object type is accepted, false otherwise.
   * @see #addContent
   */
  public boolean acceptsType(String type);

  /**
   * Remove a piece of content from this folder.
   *
   * @param content The content object to remove.
   */
  public void remove(Content content);

  /**
   * Remove all children
   */
  public void removeAllChildren();

  /**
   * @return Get the sequence
   * @deprecated Use ChildOrder class instead.  This call will always
   * return null.
   */
  @Deprecated
  public Sequence getSequence();
}
