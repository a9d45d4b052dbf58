/*
 * Reads and deletes the types of content handlers by the handler they belong to, through the
 * SimpleDAO support for the ContentHandlerType mapping: one IN query loads the types of many
 * handlers at once and groups them per handler, and one delete query removes every type row of a
 * single handler.
 */
package blackboard.platform.plugin.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.plugin.ContentHandlerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO for the content_handler_type rows of content handlers.
 */
public class ContentHandlerTypeDAO extends SimpleDAO<ContentHandlerType>
{
  public ContentHandlerTypeDAO()
  {
    super(ContentHandlerType.class);
  }

  /**
   * The types of each given handler, keyed by handler id; handlers without types have no entry.
   */
  public Map<Id, List<ContentHandlerType>> loadByContentHandlerIds(List<Id> contentHandlerIds)
  {
    Map<Id, List<ContentHandlerType>> result = new HashMap<Id, List<ContentHandlerType>>();
    // An empty id list returns the empty map without querying, since an IN with no values would
    // not be valid SQL.
    if (contentHandlerIds.isEmpty())
    {
      return result;
    }
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.getCriteria().add(q.getCriteria().in("contentHandlerId", contentHandlerIds.toArray()));
    for (ContentHandlerType type : getDAOSupport().loadList(q))
    {
      // Rows are grouped in the order loadList returns them: types A (h1), B (h2), C (h1) give
      // {h1: [A, C], h2: [B]}.
      List<ContentHandlerType> types = result.get(type.getContentHandlerId());
      if (types == null)
      {
        types = new ArrayList<ContentHandlerType>();
        result.put(type.getContentHandlerId(), types);
      }
      types.add(type);
    }
    return result;
  }

  public void deleteByContentHandlerId(Id contentHandlerId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("contentHandlerId", contentHandlerId);
    getDAOSupport().delete(query);
  }
}
