/*
 * Database persister for EnumeratedAttributeType. Each one-argument method forwards to its
 * Connection form with null. All saves therefore go through doPersist, and all deletes through
 * runQuery with a DeleteProcedureQuery on the same mapping.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.metadata.impl.EnumeratedAttributeType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.metadata.service.EnumeratedAttributeTypeDbPersister;
import blackboard.persist.metadata.impl.EnumeratedAttributeTypeMappingStrategy;

import java.sql.Connection;

public class EnumeratedAttributeTypeDbPersisterImpl extends NewBaseDbPersister<EnumeratedAttributeType> implements EnumeratedAttributeTypeDbPersister
{
  @Override
  public void persist(EnumeratedAttributeType obj) throws ValidationException, PersistenceException
  {
    // Null leaves the connection choice to doPersist; put changes in the two-argument form so both
    // paths get them.
    persist(obj, null);
  }

  @Override
  public void persist(EnumeratedAttributeType obj, Connection con) throws ValidationException, PersistenceException
  {
    // The mapping is fetched from EnumeratedAttributeTypeMappingStrategy on each call, not kept in
    // a field.
    doPersist(EnumeratedAttributeTypeMappingStrategy.getMap(), obj, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Forwards with a null Connection, like persist.
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The delete runs as a procedure query on the mapping with one named parameter, "id", and no
    // load beforehand.
    DeleteProcedureQuery query = new DeleteProcedureQuery(EnumeratedAttributeTypeMappingStrategy.getMap());
    query.addParameter("id", id);
    runQuery(query, con);
  }
}
