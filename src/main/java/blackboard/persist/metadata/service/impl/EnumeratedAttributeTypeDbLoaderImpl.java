/*
 * Database loader that fetches one EnumeratedAttributeType row by Id through its mapping.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.metadata.impl.EnumeratedAttributeType;
import blackboard.persist.metadata.impl.EnumeratedAttributeTypeMappingStrategy;
import blackboard.persist.metadata.service.EnumeratedAttributeTypeDbLoader;


public class EnumeratedAttributeTypeDbLoaderImpl extends NewBaseDbLoader<EnumeratedAttributeType> implements EnumeratedAttributeTypeDbLoader
{
  @Override
  public EnumeratedAttributeType loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // The mapping comes from EnumeratedAttributeTypeMappingStrategy, the same one
    // EnumeratedAttributeTypeDbPersisterImpl writes with.
    SimpleSelectQuery query = new SimpleSelectQuery(EnumeratedAttributeTypeMappingStrategy.getMap());
    // Filters on the mapped "id" property, so at most the row with that key matches.
    query.addWhere("id", id);
    // Passes null as the second argument; KeyNotFoundException and PersistenceException from
    // loadObject propagate unchanged.
    return loadObject(query, null);
  }
}
