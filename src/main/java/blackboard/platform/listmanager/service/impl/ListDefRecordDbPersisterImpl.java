/*
 * Writes list definition rows and their work-context mapping rows through the base persister,
 * always on the connection the caller passes in. persist saves one record through the list
 * definition map, and deleteById removes rows by id. The two mapping methods handle each work
 * context id in the list in turn, writing or deleting one mapping per id. Because every call
 * shares the caller's connection, the caller decides what runs in the same transaction.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.listmanager.WorkContextListDefinitionMapping;
import blackboard.platform.listmanager.service.ListDefRecordDbPersister;

import java.sql.Connection;
import java.util.List;

public class ListDefRecordDbPersisterImpl extends NewBaseDbPersister<Object> implements ListDefRecordDbPersister
{
  public ListDefRecordDbPersisterImpl()
  {
    super(false);
  }

  public void persist(ListDefRecord listDefRecord, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ListDefRecordDbMap.MAP, listDefRecord, con);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(ListDefRecordDbMap.MAP);
    // Deletes the rows whose mapped id property equals the given id.
    query.addWhere("id", id);
    super.runQuery(query, con);
  }

  public void addWorkContextMapping(Id listDefinitionId, List<Id> workContextIds, Connection con)
      throws ValidationException, PersistenceException
  {
    // An empty list writes nothing. If a persist fails part-way, the mappings before it have
    // already been written on the same connection.
    for (Id workContextId : workContextIds)
    {
      WorkContextListDefinitionMapping mapping = new WorkContextListDefinitionMapping();
      mapping.setListDefinitionId(listDefinitionId);
      mapping.setWorkContextId(workContextId);
      super.doPersist(WorkContextListDefinitionMappingDbMapFactory.getMap(), mapping, con);
    }
  }

  public void removeWorkContextMapping(Id listDefinitionId, List<Id> workContextIds, Connection con)
      throws ValidationException, PersistenceException
  {
    for (Id workContextId : workContextIds)
    {
      // A fresh query is built for each work context. Each one deletes only the rows that match
      // both the definition id and that context id, so a context with no mapping deletes nothing.
      SimpleDeleteQuery query = new SimpleDeleteQuery(WorkContextListDefinitionMappingDbMapFactory.getMap());
      query.addWhere("listDefinitionId", listDefinitionId);
      query.addWhere("workContextId", workContextId);
      super.runQuery(query, con);
    }
  }
}
