/*
 * Writes ChildFile objects to the files table through ChildFileDbMap.MAP, the same map the loader
 * reads with. Instances come only from getInstance, because the constructor is private.
 */
package blackboard.persist.content.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.ChildFile;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

@SuppressWarnings("rawtypes")
public class ChildFileDbPersisterImpl extends NewBaseDbPersister<ChildFile>
{
  public static ChildFileDbPersisterImpl getInstance()
  {
    ChildFileDbPersisterImpl loader = new ChildFileDbPersisterImpl();
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    loader.init(pm, pm.getContainer().getAppVersion());
    return loader;
  }

  private ChildFileDbPersisterImpl()
  {
    super(true);
  }

  public void persist(ChildFile childFile) throws ValidationException, PersistenceException
  {
    // Delegates to the overload below without a caller-supplied connection.
    this.persist(childFile, null);
  }

  public void persist(ChildFile childFile, Connection con) throws ValidationException, PersistenceException
  {
    // Using ChildFileDbMap.MAP keeps the written columns in line with what ChildFileDbLoaderImpl
    // reads back.
    doPersist(ChildFileDbMap.MAP, childFile, con);
  }
}
