/*
 * Saving a handler persists it and then replaces its links wholesale: every stored link carrying
 * its id is deleted before the given links are written under that id. Removing a plug-in's
 * handlers deletes each handler's links before the handler itself. Both paths find rows with one
 * private helper that filters a mapped class on a single attribute.
 */
package blackboard.platform.dataintegration.framework;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

import java.util.List;

/**
 * Stores handlers and links in data_intgr_handler and data_intgr_handler_link.
 */
class DataIntegrationHandlerManagerImpl implements DataIntegrationHandlerManager
{
  private final SimpleDAO<DataIntegrationHandler> _handlers = new SimpleDAO<DataIntegrationHandler>(DataIntegrationHandler.class);
  private final SimpleDAO<DataIntegrationHandlerLink> _links = new SimpleDAO<DataIntegrationHandlerLink>(DataIntegrationHandlerLink.class);

  @Override
  public void saveHandlerAndCustomLinks(DataIntegrationHandler handler, List<DataIntegrationHandlerLink> customLinks)
  {
    // The handler is persisted first, so handler.getId() below refers to the saved row for both
    // the link lookup and setHandlerId.
    _handlers.persist(handler);
    for (DataIntegrationHandlerLink link : load(DataIntegrationHandlerLink.class, "handlerId", handler.getId()))
    {
      _links.deleteById(link.getId());
    }
    // The old links are already deleted here whatever customLinks holds, so an empty list and null
    // end the same way.
    if (customLinks != null)
    {
      for (DataIntegrationHandlerLink link : customLinks)
      {
        // Each given link is rebound to this handler, overwriting any handlerId it already
        // carried.
        link.setHandlerId(handler.getId());
        _links.persist(link);
      }
    }
  }

  @Override
  public void deleteHandlersByPluginId(Id pluginId)
  {
    for (DataIntegrationHandler handler : load(DataIntegrationHandler.class, "pluginsId", pluginId))
    {
      for (DataIntegrationHandlerLink link : load(DataIntegrationHandlerLink.class, "handlerId", handler.getId()))
      {
        // A handler's links go before the handler itself, since link rows refer to it through
        // data_intgr_handler_pk1.
        _links.deleteById(link.getId());
      }
      _handlers.deleteById(handler.getId());
    }
  }

  @SuppressWarnings("unchecked")
  private <T> List<T> load(Class<T> type, String attribute, Id id)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnotationMappingFactory.getMap(type));
    // attribute is a mapped attribute name such as handlerId or pluginsId, not a column name.
    query.addWhere(attribute, id);
    try
    {
      query.run();
    }
    catch (Exception e)
    {
      // Any failure of the query, checked or unchecked, comes out as PersistenceRuntimeException,
      // so the public methods need no throws clause.
      throw new blackboard.persist.PersistenceRuntimeException(e);
    }
    return (List<T>) query.getResults();
  }
}
