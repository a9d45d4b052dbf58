/*
 * Looks up one-time passwords by their value and purges old ones by age, both through the
 * WsOnetimePassword annotation mapping. deleteExpired works from the current clock, so what it
 * removes depends on when it is called.
 */
package blackboard.platform.ws.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.ws.WebserviceLogger;
import blackboard.platform.ws.WsOnetimePassword;

import java.util.Calendar;

public class WsOnetimePasswordDAO extends SimpleDAO<WsOnetimePassword>
{
  private static final WebserviceLogger LOG = WebserviceLogger.getInstance();

  /**
   * Factory method.
   */
  public static WsOnetimePasswordDAO get()
  {
    return new WsOnetimePasswordDAO();
  }

  /**
   * Constructor.
   */
  public WsOnetimePasswordDAO()
  {
    super(WsOnetimePassword.class, "WsOnetimePassword");
  }

  public DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(WsOnetimePassword.class);

    return map;
  }

  /**
   * Returns the row whose password column equals the given value, or null when none is found.
   */
  public WsOnetimePassword loadByPassword(String password) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("webservice/webservice/load.onetime.by.password", getMap());

    query.setValue("password", new StringWrapper(password, true));
    query.run();

    if (null == query.getResult())
    {
      return null;
    }

    return (WsOnetimePassword)query.getResult();
  }
  
  /**
   * Deletes every row whose creation_time is earlier than now minus lifetimeMs. For example, a
   * lifetime of 300000 at 12:10:00 removes rows created before 12:05:00, and a lifetime of 0
   * removes all rows created before this call.
   */
  public void deleteExpired(long lifetimeMs)
  {
    DeleteQuery query = new DeleteQuery(getMap());
    long now = System.currentTimeMillis();
    now -= lifetimeMs; 
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(now);
    query.getCriteria().add(query.getCriteria().lessThan("creation_time", c));
    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // Failures are logged and swallowed, so callers cannot tell whether anything was deleted.
      LOG.logError("Failed to delete expired onetime passwords", e);
    }
  }
}
