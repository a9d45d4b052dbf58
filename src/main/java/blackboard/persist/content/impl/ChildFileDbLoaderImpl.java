/*
 * Loads ChildFile objects from the files table through ChildFileDbMap.MAP, either one by its id or
 * all the files under one parent id. getInstance builds a loader and initialises it with the
 * platform's database persistence manager and its application version.
 */
package blackboard.persist.content.impl;

import blackboard.base.BbList;
import blackboard.data.content.ChildFile;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

@SuppressWarnings("rawtypes")
public class ChildFileDbLoaderImpl extends NewBaseDbLoader<ChildFile>
{
  public ChildFileDbLoaderImpl()
  {
    super();
  }

  public static ChildFileDbLoaderImpl getInstance()
  {
    ChildFileDbLoaderImpl loader = new ChildFileDbLoaderImpl();
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    // The loader is bound to the persistence manager and app version before it is handed out.
    loader.init(pm, pm.getContainer().getAppVersion());
    return loader;
  }

  public ChildFile loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ChildFileDbMap.MAP);
    // "id" is the map attribute name, which ChildFileDbMap binds to the pk1 column.
    query.addWhere("id", id);

    return loadObject(query, null);
  }

  public BbList<ChildFile> loadByParentId(Id parentId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ChildFileDbMap.MAP);
    // "ParentId" maps to parent_pk1, so every child file of that parent is returned.
    query.addWhere("ParentId", parentId);

    return (new QueryLoader<ChildFile>()).loadList(this, query, con);
  }

}
