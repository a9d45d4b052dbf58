/*
 * Exposes load, status-update and delete operations on stored lifecycle events by passing each
 * call straight to a single ObjectLifecycleEventDAO.
 */
package blackboard.platform.lifecycle.event.impl;

import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventManager;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventDAO;

import java.util.ArrayList;
import java.util.List;

public class ObjectLifecycleEventManagerImpl implements ObjectLifecycleEventManager
{
  private final ObjectLifecycleEventDAO _eventDao = new ObjectLifecycleEventDAO();

  public List<ObjectLifecycleEvent> getEventsByStatus(ObjectLifecycleEvent.Status status)
  {
    // Properties are always requested, and the result is copied into a new ArrayList so the caller
    // gets its own mutable list.
    return new ArrayList<ObjectLifecycleEvent>(_eventDao.loadByStatus(status, true));
  }

  public void updateEventStatus(int numberOfEvents, ObjectLifecycleEvent.Status status)
  {
    _eventDao.updateStatus(numberOfEvents, status);
  }

  public void deleteEventsByStatus(ObjectLifecycleEvent.Status status)
  {
    _eventDao.deleteByStatus(status);
  }
}
