/*
 * Stores short-lived credentials under a registration key, then reads, deletes or purges them. The
 * persist method fills in a missing expiration, loadByKey filters on expiration and deleteExpired
 * removes rows past it. All three take the database clock from DbUtil, so they agree on what now
 * means.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTITemporaryCredentials;
import blackboard.db.DbUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;

import java.util.Calendar;

public class LTITemporaryCredentialsDAO extends SimpleDAO<LTITemporaryCredentials>
{

  private LTITemporaryCredentialsDAO()
  {
    super(LTITemporaryCredentials.class);
  }
  
  @Override
  public void persist(LTITemporaryCredentials creds)
  {
    try
    {
      // An expiration the caller already set is kept, and only a null one is filled in, on the
      // caller's own object. For example, a database time of 23:30 gives 00:30 the next day, since
      // Calendar.add carries into the date.
      if(creds.getExpiration() == null)
      {
        // default expiry is one hour from the current database time
        Calendar expiry = DbUtil.getCurrentDbCalendar();
        expiry.add(Calendar.HOUR_OF_DAY, 1);
        creds.setExpiration(expiry);
      }
      super.persist(creds);
    }
    catch(PersistenceException e)
    {
      // Any PersistenceException from reading the clock or saving is rethrown unchecked, so the
      // override declares no checked exception.
      throw new PersistenceRuntimeException(e);
    }
  }
  
  public LTITemporaryCredentials loadByKey(String key) throws KeyNotFoundException
  {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
      query.addWhere("regKey", key);
      try
      {
        query.addDateAfterWhere("expiration", DbUtil.getCurrentDbCalendar());
        LTITemporaryCredentials creds = getDAOSupport().load(query);
        return creds;
      }
      catch(KeyNotFoundException nfe)
      {
        throw nfe;
      }
      catch(PersistenceException pe)
      {
        throw new PersistenceRuntimeException(pe);
      }
  }

  public void deleteByKey(String key)
  {
      SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
      query.addWhere("regKey", key);
      getDAOSupport().execute(query);
  }

  public void deleteExpired()
  {
      DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
      Criteria criteria = query.getCriteria();

      try
      {
        // Strictly earlier than the current database time: at 12:00 a row expiring at 11:59 is
        // deleted and one expiring at 12:00 is kept.
        criteria.add(criteria.lessThan("expiration", DbUtil.getCurrentDbCalendar()));
        getDAOSupport().delete(query);
      }
      catch(PersistenceException pe)
      {
        throw new PersistenceRuntimeException(pe);
      }
  }

  public static final IFactory<LTITemporaryCredentialsDAO> Factory = SingletonFactory.getFactory(new LTITemporaryCredentialsDAO());
}
