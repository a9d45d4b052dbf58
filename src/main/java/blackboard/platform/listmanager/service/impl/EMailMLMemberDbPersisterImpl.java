/*
 * Saves e-mail list members by handing each one, with the EMailMLMemberMappingFactory map and the
 * caller's connection, to the base class's doPersist; it offers no delete.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.listmanager.EMailMLMember;
import blackboard.platform.listmanager.service.EMailMLMemberDbPersister;

import java.sql.Connection;

public class EMailMLMemberDbPersisterImpl extends NewBaseDbPersister<EMailMLMember> implements EMailMLMemberDbPersister
{
  public EMailMLMemberDbPersisterImpl()
  {
    super(false);
  }

  public void persist(EMailMLMember member, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(EMailMLMemberMappingFactory.getMap(), member, con);
  }
}
