/*
 * Reads one design template by its template uid through the design template map, using a single
 * equality condition on TemplateUid and no caller-supplied connection.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.DesignTemplateDbLoader;


public class DesignTemplateDbLoaderImpl extends NewBaseDbLoader<DesignTemplate> implements DesignTemplateDbLoader
{
  @Override
  public DesignTemplate loadByTemplateUid(String templateUid) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DesignTemplateDbMap.MAP);
    query.addWhere("TemplateUid", templateUid);
    return loadObject(query, null);
  }
}
