package blackboard.platform.lifecycle.event;

/**
 * Object Lifecycle Event Properties represent the details of an ObjectLifecycleEvent.
 *
 * An ObjectLifecycleEvent may have zero or more ObjectLifecycleEventProperty objects in order to describe
 * all of the properties that changed when a DataObject was modified.
 */
public interface ObjectLifecycleEventProperty
{
  /**
   * Returns the name of a property that belongs to the object subject to this event.
   * @return the name of a property
   */
  String getProperty();

  /**
   * Returns the old (previous) value for the property. For update events this name represents the
   * value that existed before the update was performed.
   *
   * @return the old string-serialized value
   */
  String getOldValue();

  /**
   * Returns the new value for the property. For update events this name represents the
   * value that existed after the update was performed.
   *
   * @return the new string-serialized value
   */
  String getNewValue();
}
