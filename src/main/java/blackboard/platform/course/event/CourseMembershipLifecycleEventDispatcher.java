package blackboard.platform.course.event;

import blackboard.data.ExtendedData;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.impl.BaseObjectLifecycleEventDispatcherAdapterImpl;

import com.google.common.base.Preconditions;

import java.util.Collection;

/**
 * The Course Membership Lifecycle Event class is responsible for handling course
 * membership events as well as organizing and notifying all associated listeners
 * interested in course membership events.
 */
public class CourseMembershipLifecycleEventDispatcher
extends BaseObjectLifecycleEventDispatcherAdapterImpl<CourseMembershipLifecycleEvent, CourseMembershipLifecycleEventListener>
{
  /**
   * The following two constants need to be serialized in the ExtendedData block.
   * their untyped string values are assigned specific meanings and the expectation
   * is that they will be serialized as pairs.
   */
  public static final String EXT_DATA_COURSE_ID = "courseId";
  /**
   * This name must match the key written into the event's extended data, or transformEvent cannot
   * read the user id.
   */
  public static final String EXT_DATA_USER_ID = "userId";

  /**
   * This override allows the event dispatcher to use the Generic Object Lifecycle
   * Event Service for managing dispatcher requests.
   */
  @Override
  public boolean canHandle(DataType eventSourceType)
  {
    // Only events whose source type is CourseMembership are routed here; any other type is left
    // for other dispatchers.
    return eventSourceType.equals(CourseMembership.DATA_TYPE);
  }

  /**
   * This override is invoked by the Generic Object Lifecycle Event Service when it
   * is time to initiate event notification.  At that point, the dispatcher is responsible
   * for retrieving the listeners to be notified.  This blanket implementation uses
   * all implementations of the registered course membership event extension point.
   *
   * @return An ordered collection of course membership lifecycle event listeners.
   */
  @Override
  public Collection<CourseMembershipLifecycleEventListener> getListeners()
  {
    return ExtensionRegistryFactory.getInstance().getExtensions(CourseMembershipLifecycleEventListener.EXTENSION_POINT);
  }

  /**
   * This override is responsible for transforming generic lifecycle events into
   * type-safe versions of themselves.  As such, this dispatcher is responsible
   * for deserializing the keys from the event's extended data block and setting
   * the appropriate values into the typesafe event.
   */
  @Override
  public CourseMembershipLifecycleEvent transformEvent(ObjectLifecycleEvent event)
  {
    // The block must hold exactly two entries; a third key, even an unrelated one, fails the state
    // check.
    ExtendedData ed = event.getExtendedData();
    Preconditions.checkState(null != ed  && ed.size() == 2,
        "CourseMembershipLifecycleEvent handling requires a valid extended data block with two values");

    Id courseId = null;
    Id userId = null;

    try
    {
      // A missing key gives Id.generateId whatever getValue returns for it; a parse failure
      // surfaces as an unchecked PersistenceRuntimeException.
      courseId = Id.generateId(Course.DATA_TYPE, ed.getValue(EXT_DATA_COURSE_ID));
      userId = Id.generateId(User.DATA_TYPE, ed.getValue(EXT_DATA_USER_ID));
    }
    catch (PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }

    // Date and type are copied from the generic event, so listeners see when the event was raised,
    // not when it was transformed.
    return new CourseMembershipLifecycleEvent(event.getDateCreated(), event.getEventType(), courseId, userId);
  }
}
