/*
 * Plain data-access object for ObjectLifecycleEventPropertyImpl rows, bound through SimpleDAO
 * under that name, with no queries of its own.
 */
package blackboard.platform.lifecycle.event.service.impl;

import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventPropertyImpl;

public class ObjectLifecycleEventPropertyImplDAO extends SimpleDAO<ObjectLifecycleEventPropertyImpl>
{
  public ObjectLifecycleEventPropertyImplDAO()
  {
    super(ObjectLifecycleEventPropertyImpl.class, "ObjectLifecycleEventPropertyImpl");
  }
}
