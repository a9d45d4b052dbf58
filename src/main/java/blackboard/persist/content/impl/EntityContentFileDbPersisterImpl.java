/*
 * Saves and deletes EntityContentFile records. persist writes the file through doPersist with the
 * files map, then inserts an entity_contents_files link row through the nested SaveJoinQuery.
 * SaveJoinQuery builds its own INSERT, so the link key can come from the object, a sequence or the
 * database, and is read back afterwards. Deleting by entity loads the linked files and deletes
 * each one by id.
 */
package blackboard.persist.content.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.EntityContentFile;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeProperties;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.EntityContentFileDbLoader;
import blackboard.persist.content.EntityContentFileDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.InsertQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.LiteralDbMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

public class EntityContentFileDbPersisterImpl extends NewBaseDbPersister<EntityContentFile> implements
		EntityContentFileDbPersister
{

	public void persist(EntityContentFile target) throws ValidationException, PersistenceException
	{
		persist(target, null);
	}

	public void persist(EntityContentFile target, Connection con) throws ValidationException, PersistenceException 
	{
		super.doPersist(EntityContentFileDbMap.MAP, target, con);
		// Runs after doPersist, so the link row reads the target as it stands after the file save;
		// each call inserts a new link row.
		runQuery(new SaveJoinQuery(EntityContentFileDbMap.ENTITY_CONTENTS_FILES_MAP, target), con);
	}

	public void deleteByEntityId(Id id) throws KeyNotFoundException, PersistenceException
	{
		deleteByEntityId(id, null);
	}

	public void deleteByEntityId(Id id, Connection con) throws KeyNotFoundException, PersistenceException 
	{

		List<EntityContentFile> list = EntityContentFileDbLoader.Default.getInstance().loadByEntityId(id,
				con);

		Iterator<EntityContentFile> iterObj = list.iterator();

		while (iterObj.hasNext()) {
			// If no files are linked to the entity, nothing is deleted.
			deleteById(iterObj.next().getId(), con);
		}
	}

	public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
	{

		deleteById(id, null);

	}

	public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException 
	{
		SimpleDeleteQuery query = new SimpleDeleteQuery(EntityContentFileDbMap.MAP);
		query.addWhere("id", id);
		runQuery(query, con);
	}

	private static class SaveJoinQuery extends InsertQuery {
		public SaveJoinQuery(DbObjectMap map, Object obj) {
			super(map, obj);
		}

		// Overrides

		@Override
		protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
			String template = "INSERT INTO %s ( %s ) VALUES ( %s )";

			StringBuilder columns = new StringBuilder();
			StringBuilder values = new StringBuilder();
			String[] generatedKeyColumns = EMPTY_COLUMN_LIST;
			Mapping idMapping = getDbObjectMap().getMapping("ContentId");
			Id id = (Id) getDbObjectMap().getTargetValue(_obj, "ContentId");

			DbTypeProperties typeProperties = getBbDatabase().getType().getProperties();
			// Without auto-increment keys, an invalid ContentId is drawn from the table's
			// sequence, and its pk columns are requested back as generated keys.
			boolean useManualSequence = !typeProperties.usesAutoIncrementPrimaryKeys();

			if (getContainer().isValidId(id)) {
				addColumns(columns, values, idMapping);
			}
			else if (useManualSequence) {
				addSequenceColumns(columns, values, idMapping, getDbObjectMap().getPrimaryKeySequenceName());
				generatedKeyColumns = idMapping.getColumns();
			}

			List<Mapping> mappings = getDbObjectMap().getMappingList();
			for (Mapping mapping : mappings) {
				if (!mapping.equals(idMapping)) {
					addColumns(columns, values, mapping);
				}
			}

			String sql = String.format(template, getDbObjectMap().getTableName(), columns, values);

			PreparedStatement stmt;

			// A manual-sequence database with a valid ContentId gets a plain statement. An
			// auto-increment database always reaches the else branch with an empty key list, or
			// appends the dialect's key query when the driver cannot return keys.
			if (useManualSequence && (generatedKeyColumns == null || generatedKeyColumns.length == 0)) {
				stmt = con.prepareStatement(sql);
			}
			else {
				DbTypeDML dml = getBbDatabase().getType().getDML();

				if (!dml.requiresGetGeneratedKeyManually()) {
					stmt = con.prepareStatement(sql, generatedKeyColumns);
				}
				else {
					stmt = con.prepareStatement(String.format("%s; %s", sql, dml.getGeneratedKeyManually()));
				}
			}

			// Parameters are 1-based, and each marshall returns how many it filled;
			// EntityIdMapping, for example, fills two.
			int nStartPos = 1;

			if (getContainer().isValidId(id)) {
				nStartPos += idMapping.marshall(getContainer(), stmt, nStartPos,
						getDbObjectMap().getTargetValue(_obj, idMapping.getName()));
			}

			// This loop must follow the column loop's order so that positions match the
			// placeholders; literal mappings and mappings whose insert use is not INPUT are not
			// bound.
			for (Mapping mapping : mappings) {
				if (!mapping.equals(idMapping) && !(mapping instanceof LiteralDbMapping) &&
					mapping.getInsertUse() == Mapping.Use.INPUT) {
					nStartPos += mapping.marshall(getContainer(), stmt, nStartPos,
							getDbObjectMap().getTargetValue(_obj, mapping.getName()));
				}
			}

			return stmt;
		}

		@Override
		protected void doExecute(Connection con) throws SQLException, PersistenceException {
			super.doExecute(con);

			Id id = (Id) getDbObjectMap().getTargetValue(_obj, "ContentId");

			// Only an object without a valid ContentId reads back column 1 of the generated keys
			// as its new Id; if there is no key row, it keeps its old value.
			if (!getContainer().isValidId(id)) {
				ResultSet rs = getStatement().getGeneratedKeys();

				if (rs != null && rs.next()) {
					IdMapping mapping = (IdMapping) getDbObjectMap().getMapping("ContentId");
					id = Bb5Util.unmarshallId(rs, 1, mapping.getDataType(), _container);
					getDbObjectMap().setTargetValue(_obj, "ContentId", id);
				}
			}
		}
	}
}
