/*
 * Database persister for PropertyAttributeDefinition. The one-argument methods forward to their
 * Connection forms with null. Writes use doPersist and deletes use a DeleteProcedureQuery, both on
 * the static AttributeDefinitionDbBbObjectMap.MAP.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.metadata.service.PropertyAttributeDefinitionDbPersister;
import blackboard.persist.metadata.impl.AttributeDefinitionDbBbObjectMap;

import java.sql.Connection;

public class PropertyAttributeDefinitionDbPersisterImpl extends NewBaseDbPersister<PropertyAttributeDefinition> implements PropertyAttributeDefinitionDbPersister
{
  @Override
  public void persist(PropertyAttributeDefinition obj) throws ValidationException, PersistenceException
  {
    // Null hands the connection choice to doPersist; changes belong in the two-argument form.
    persist(obj, null);
  }

  @Override
  public void persist(PropertyAttributeDefinition obj, Connection con) throws ValidationException, PersistenceException
  {
    // Saving and deleting use the same static MAP, so a mapping change affects both.
    doPersist(AttributeDefinitionDbBbObjectMap.MAP, obj, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Forwards with a null Connection, as persist does.
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletion is a procedure query with the single parameter "id"; runQuery executes it on con,
    // which may be null.
    DeleteProcedureQuery query = new DeleteProcedureQuery(AttributeDefinitionDbBbObjectMap.MAP);
    query.addParameter("id", id);
    runQuery(query, con);
  }
}
