/*
 * Loads the e-mail members stored against one materialized list by filtering the shared
 * email_list_member mapping on its MLId property. Persistence failures are wrapped in the
 * unchecked ListManagementException.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.listmanager.EMailMLMember;
import blackboard.platform.listmanager.service.EMailMLMemberDbLoader;
import blackboard.platform.listmanager.service.ListManagementException;

import java.sql.Connection;
import java.util.List;

public class EMailMLMemberDbLoaderImpl extends NewBaseDbLoader<EMailMLMember> implements EMailMLMemberDbLoader
{
  public List<EMailMLMember> loadByMLId(Id id, Connection conn) {
    SimpleSelectQuery query = new SimpleSelectQuery(EMailMLMemberMappingFactory.getMap());
    // MLId is the mapped property, which EMailMLMemberMappingFactory ties to the
    // materialized_list_pk1 column.
    query.addWhere("MLId", id);
    
    try
    {
      return super.loadList(query, conn);
    }
    catch (PersistenceException e)
    {
      throw new ListManagementException("Error loading MaterializedLists", e);
    }
  }

}
