/*
 * Thin wrapper around a DbObjectMap, passing calls for its table name, mappings, new instances and
 * field values straight through.
 */
package blackboard.persist.dao.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.SQLException;
import java.util.List;

public class ObjectMap {
    private DbObjectMap _map;  

    public ObjectMap(DbObjectMap map) {
        
        _map = map;
    }
    

    public String getName() {
        return _map.getTableName();
    } 
    
    public List<Mapping> getMappingList() {
        return _map.getMappingList();
    }
    
    public Object newObjectInstance() throws PersistenceException
    {
      try
      {
        // Creates an instance with both arguments null and converts SQLException into
        // PersistenceException, so the method declares only PersistenceException.
        return _map.newObjectInstance(null,null);
      }
      catch(SQLException sqe)
      {
        throw new PersistenceException(sqe);
      }
    }

    public Mapping getMapping(String strName)
    {
        return _map.getMapping(strName);
    }

    public Object getTargetValue(Object target, String strField)
        throws PersistenceException
    {        
        return _map.getTargetValue(target, strField);
    }

    public void setTargetValue(Object target, String strField,
        Object value) throws PersistenceException
    {
        _map.setTargetValue(target, strField, value);
    }    
}
