package blackboard.persist.navigation.impl;

import blackboard.data.navigation.NavigationApplicationSetting;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * The Data Access Object class for NavigationApplicationSetting objects.
 * 
 * @see NavigationApplicationSetting
 */
public class NavigationApplicationSettingDAO extends SimpleDAO<NavigationApplicationSetting>
{

  public NavigationApplicationSettingDAO()
  {
    super(NavigationApplicationSetting.class);
  }

  /**
   * Loads the NavigationApplicationSetting with the given node affiliate context id
   * 
   * @param contextId
   *          the contextId to key on
   * @return null or the loaded object
   */
  public NavigationApplicationSetting loadByContextId(Id contextId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("nodeAffiliateContextId", contextId);
    try {
      // A missing row is turned into null here instead of an exception; other persistence errors
      // still propagate.
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException knfe) {
      return null;
    }
  }
  
  
  public List<NavigationApplicationSetting> loadByContextIds(List<Id> contextIds)
  {
    // An empty or large id list is passed unchanged to buildInSelectQuery.
    SimpleSelectQuery q = QueryUtil.buildInSelectQuery(contextIds, getDAOSupport().getMap(), "nodeAffiliateContextId");
    return getDAOSupport().loadList(q);
  }
  

  public void deleteByContextAndApplication(Id contextId, String application)
  {
    // Deletes every setting row for this context and application, not just the one the caller
    // holds.
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("nodeAffiliateContextId", contextId);
    query.addWhere("application", application);
    getDAOSupport().delete(query);
  }
  
}
