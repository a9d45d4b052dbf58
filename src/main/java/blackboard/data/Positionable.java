package blackboard.data;

import blackboard.platform.api.PublicAPI;

/**
 * The objects that implement this interface can be linked to a position in a list of such objects.
 * There are places where the developer will make a list of these objects. The position attribute is
 * used to specify the position of such an entity in the list. Note: The scope of instances that
 * need to sort should be unique. One list should contain object with unique positions. Multiple
 * lists can contain objects with the same position. Position numbers are always zero based and
 * monotonically increasing.
 * <p>
 * For example:
 * 
 * <pre>
 * [ 0] -&gt; FileUpload1
 * [ 1] -&gt; FileUpload2
 * </pre>
 *
 */
@PublicAPI
public interface Positionable
{
  /**
   * Marker for an entity with no assigned position; valid positions start at 0.
   */
  static final int POS_UNDEFINED = -1;

  /**
   * The position of this entity in the collection it is associated with. The position value is
   * zero-based. So a positioning 0 means the object is at the 1st place in the list etc. If the
   * position for this entity is not defined then the return value is POS_UNDEFINED.
   * 
   * @return position Position of this entity in the associated collection.
   */
  int getPosition();

  /**
   * Sets the position for this entity in the associated collection.
   * 
   * @param position
   *          The position to be set.
   */
  void setPosition(int position);
}
