/*
 * Names of the fields of lifecycle events and their properties, which the column mappings use as
 * their def keys.
 */
package blackboard.platform.lifecycle.event;

/**
 * Provides a method of obtaining the names of <code>ObjectLifecycleEvent</code> fields.
 */
public class ObjectLifecycleEventDef
{
  public static final String OBJECT_ID = "objectId";

  public static final String DATE_CREATED = "dateCreated";

  public static final String EVENT_TYPE = "eventType";

  public static final String STATUS = "status";

  public static final String EXTENDED_DATA = "extendedData";

  /**
   * Def key for a property's link to the id of its parent event.
   */
  public static final String PARENT_EVENT_ID = "parentEvent";

  public static final String PROPERTY = "property";

  public static final String OLD_VALUE = "oldValue";

  public static final String NEW_VALUE = "newValue";
}
