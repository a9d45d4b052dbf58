/*
 * Persists ObjectLifecycleEvent rows and queries them by status. loadByStatus can left-join the
 * property rows and then fold the one-row-per-property result back into one event per id, oldest
 * first. updateStatus runs a database-specific external query that moves a given count of events
 * to a new status. deleteByStatus removes every event with a status.
 */
package blackboard.platform.lifecycle.event.service.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventPropertyImpl;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ObjectLifecycleEventDAO extends SimpleDAO<ObjectLifecycleEvent>
{
  public ObjectLifecycleEventDAO()
  {
    super(ObjectLifecycleEvent.class, "ObjectLifecycleEvent");
  }

  public List<ObjectLifecycleEvent> loadByStatus(final ObjectLifecycleEvent.Status status, final boolean loadProperties)
  {
    // Keyed by id so that the join's repeated event rows collapse into one entry. Insertion order
    // keeps the ascending-id order of the query.
    final Map<Id, ObjectLifecycleEvent> events = new LinkedHashMap<Id, ObjectLifecycleEvent>();

    final DbObjectMap propertyMap = AnnotationMappingFactory.getMap(ObjectLifecycleEventPropertyImpl.class);
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "e")
    {
      protected Object transformRow(List<Object> objects)
      {
        if (loadProperties)
        {
          ObjectLifecycleEvent dbEvent = (ObjectLifecycleEvent) objects.get(0);
          // With the join, an event with three properties arrives as three rows. The first row's
          // event object is stored, and on later rows only the property is taken.
          ObjectLifecycleEvent event = events.get(dbEvent.getId());

          // New event
          if (event == null)
          {
            event = dbEvent;
            events.put(event.getId(), event);
          }
          
          // Property
          ObjectLifecycleEventPropertyImpl property = (ObjectLifecycleEventPropertyImpl) objects.get(1);
          // The left outer join yields a null property for an event with no properties; such an
          // event is still stored, with nothing added to it.
          if (property != null)
          {
            event.getProperties().add(property);
          }
          // Rows are gathered in the map rather than returned, so the list from loadList is
          // discarded below.
          return null;
        }
        else
        {
          return objects.get(0);
        }
      }
    };

    if (loadProperties)
    {
      // A left outer join, so events without any property rows are still loaded.
      q.addJoin(SimpleJoinQuery.JoinType.LeftOuter, propertyMap, "p", "parentEvent", "id", true);
    }
    Criteria crit = q.getCriteria();
    CriterionBuilder b = crit.createBuilder("e");
    crit.add(b.equal("status", status));
    // Oldest first, as update.status picks them, so a user's creation is dispatched before its deletion.
    q.getOrderBy().add(q.getOrderBy().createBuilder("e").ascending("id"));

    List<ObjectLifecycleEvent> result = getDAOSupport().loadList(q);
    if (loadProperties)
    {
      // Replaces the loadList result with the folded events, oldest first.
      result = new ArrayList<ObjectLifecycleEvent>(events.values());
    }
    return result;
  }

  public void updateStatus(int numberOfEvents, ObjectLifecycleEvent.Status status)
  {
    ExternalModificationQuery q = ExternalQueryFactory.getInstance().loadModify(
        "core/object_lifecycle_event_db_specific/update.status",
        getDAOSupport().getMap());
    q.setValue("status", status);
    // The count bounds how many events the external update query changes to the new status.
    q.setVariable("count", numberOfEvents);
    getDAOSupport().execute(q);
  }

  public void deleteByStatus(ObjectLifecycleEvent.Status status)
  {
    SimpleDeleteQuery q = new SimpleDeleteQuery(getDAOSupport().getMap());
    q.addWhere("status", status);
    getDAOSupport().execute(q);
  }
}
