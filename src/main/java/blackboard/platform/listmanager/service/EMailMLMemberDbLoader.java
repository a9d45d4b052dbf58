/*
 * Read contract for the e-mail members of one materialized list. Its Default helper returns the
 * implementation registered under TYPE.
 */
package blackboard.platform.listmanager.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.listmanager.EMailMLMember;

import java.sql.Connection;
import java.util.List;

public interface EMailMLMemberDbLoader extends Loader
{
  public static final String TYPE = "EMailMLMemberDbLoader";

  /**
   * Unlike the criterion loaders' lookups, this one declares PersistenceException, so callers must
   * handle it.
   */
  List<EMailMLMember> loadByMLId(Id id, Connection conn) throws PersistenceException;

  public static final class Default
  {
    public static EMailMLMemberDbLoader getInstance() throws PersistenceException
    {
      // Each call asks the persistence service again; nothing is held between calls.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (EMailMLMemberDbLoader) pm.getLoader(TYPE);
    }
  }
}
