/*
 * Reads design-template course menu entries through the design template course toc map, either one
 * entry by its id or every entry with a given template uid.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.DesignTemplateCourseTocDbLoader;

import java.util.List;

public class DesignTemplateCourseTocDbLoaderImpl extends NewBaseDbLoader<DesignTemplateCourseToc> implements DesignTemplateCourseTocDbLoader
{
  @Override
  public DesignTemplateCourseToc loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DesignTemplateCourseTocDbMap.MAP);
    query.addWhere("id", id);
    return loadObject(query, null);
  }

  @Override
  public List<DesignTemplateCourseToc> loadByTemplateUid(String templateUid) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DesignTemplateCourseTocDbMap.MAP);
    query.addWhere("TemplateUid", templateUid);
    // The query sets no order, so entries come back in whatever order the database returns them.
    return loadList(query, null);
  }
}
