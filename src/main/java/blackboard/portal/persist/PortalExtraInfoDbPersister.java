/*
 * Declares saving portal extra info, either on its own or over a caller's Connection; instances
 * come from the Default factory built from this interface and TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.PortalExtraInfo;

import java.sql.Connection;

/**
 * DAO for saving the extra info of portal modules and viewers.
 */
public interface PortalExtraInfoDbPersister
extends Persister
{
  String TYPE = "PortalExtraInfoDbPersister";

  DbPersisterFactory<PortalExtraInfoDbPersister> Default = DbPersisterFactory.newInstance(PortalExtraInfoDbPersister.class, TYPE);

  void persist(PortalExtraInfo target) throws ValidationException, PersistenceException;

  /**
   * Both overloads declare ValidationException as well as PersistenceException.
   */
  void persist(PortalExtraInfo target, Connection con) throws ValidationException, PersistenceException;
}
