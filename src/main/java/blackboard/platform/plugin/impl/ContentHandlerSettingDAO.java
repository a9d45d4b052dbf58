package blackboard.platform.plugin.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.plugin.ContentHandlerSetting;

import java.util.List;

/**
 * Data access for per-context content handler settings.
 */
public class ContentHandlerSettingDAO extends SimpleDAO<ContentHandlerSetting>
{

  /**
   * Requires a data type to construct the DAO support.
   */
  public ContentHandlerSettingDAO()
  {
    super(ContentHandlerSetting.class);
  }

  /**
   * Load content handler setting by the given contentHandlerId
   * 
   * @param contentHandlerId
   *          of the setting element to load
   * @return the object representation of the database record.
   */
  public ContentHandlerSetting loadByHandle(Id contentHandlerId) throws KeyNotFoundException,
      PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // The parameter is a content handler id, but it is matched against the "handle" property.
    query.addWhere("handle", contentHandlerId);
    return getDAOSupport().load(query);
  }

  /**
   * Load content handler setting by the given context id
   * 
   * @param contextId
   *          of the setting element to load
   * @return the object representation of the database record, or null if none exists.
   */
  public ContentHandlerSetting loadByContextId(Id contextId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("nodeAffiliateContextId", contextId);
    try
    {
      // Unlike loadByHandle, a missing record here gives null instead of KeyNotFoundException.
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException knfe)
    {
      return null;
    }
  }

  /**
   * Load by a list of context Ids
   */
  public List<ContentHandlerSetting> loadByContextIds(List<Id> contextIds)
  {
    // Loads every setting whose context id appears in the list, in a single IN query.
    SimpleSelectQuery q = QueryUtil.buildInSelectQuery(contextIds, getDAOSupport().getMap(),
        "nodeAffiliateContextId");
    return getDAOSupport().loadList(q);
  }

  /**
   * Delete content handler settings by context id
   * 
   * @param contextId
   *          of the setting element to delete
   */
  public void deleteByContextIdAndHandle(Id contextId)
  {
    // Despite the method name, only the context id filters the delete, so every setting for that
    // context is removed.
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("nodeAffiliateContextId", contextId);
    getDAOSupport().delete(query);
  }
}
