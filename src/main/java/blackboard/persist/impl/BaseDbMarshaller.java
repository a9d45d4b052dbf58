/*
 * Binds an object's mapped properties into a statement for an insert or an update. init must run
 * first: it stores the container and statement, and reads the database type by casting the
 * container to DatabaseContainer. marshall walks the map's mappings and takes each one's insert or
 * update use. It looks up the mapping's first column in paramMap to find a parameter position. It
 * then writes the target's value for INPUT mappings, or registers an out parameter for OUTPUT
 * mappings unless the dialect returns procedure output through a result set.
 */
package blackboard.persist.impl;

import blackboard.db.DbType;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * An implementation of DbMarshaller for non-literal DbObject instances
 */
public class BaseDbMarshaller implements DbMarshaller 
{
  private final DbObjectMap _map;
  private Container         _container;
  private PreparedStatement _stmt;
  private DbType            _dbType;
  
	/**
	 * An instance of the marshaller is associated with a DbObjectMap
	 */
	public BaseDbMarshaller(DbObjectMap map)
	{
		_map = map;
	}

	@Override
  public void init(Container container, PreparedStatement stmt)
  {
    _container = container;
    _stmt = stmt;
    _dbType = ((DatabaseContainer)_container).getBbDatabase().getType();
  }

  @Override
	public void marshall(Object target, Map<String, Integer> paramMap, Type type)
		throws PersistenceException, SQLException
	{
		List<Mapping> list = _map.getMappingList();

		Mapping.Use use = null;
		int nStartPos = 0;
		for (Mapping mapping : list)
		{
			if (type == Type.Insert)
				use = mapping.getInsertUse();
			else
				use = mapping.getUpdateUse();

			// TODO: For variables requiring multiple parameters, do we
			// want to specify a start position?
			String column = mapping.getColumns()[0];
			if (paramMap.containsKey(column))
			{
				// If a column is absent from paramMap, nStartPos keeps the previous mapping's
				// position, or 0 for the first mapping.
				nStartPos = paramMap.get(column);
			}

			if (use == Mapping.Use.INPUT)
			{
				mapping.marshall(_container, _stmt,
					nStartPos, _map.getTargetValue(target, mapping.getName()));
			}

			else if (use == Mapping.Use.OUTPUT)
			{
				if(!_dbType.getFunctions().requiresResultSetForProcedureOutput())
				{					
					// This cast requires a CallableStatement whenever an OUTPUT mapping is
					// reached; any other statement gives ClassCastException.
					mapping.registerOutParameter((CallableStatement) _stmt, nStartPos);
				}
			}
		}
	}
}
