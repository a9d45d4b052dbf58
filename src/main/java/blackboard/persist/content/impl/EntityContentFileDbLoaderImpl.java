/*
 * Loads EntityContentFile rows from the files table, either one file by its own id or every file
 * linked to an entity through entity_contents_files. Each overload without a Connection passes
 * null to the overload that takes one. That overload builds a query from the
 * EntityContentFileDbMap maps and hands it to the NewBaseDbLoader base.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.EntityContentFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.EntityContentFileDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.util.List;

public class EntityContentFileDbLoaderImpl extends NewBaseDbLoader<EntityContentFile> implements
		EntityContentFileDbLoader
{

	private static final String FILE_ALIAS = "f";

	private static final String FILES_LINK_ALIAS = "l";

	public EntityContentFile loadById(Id id) throws KeyNotFoundException, PersistenceException 
	{
		return loadById(id, null);
	}

	public EntityContentFile loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException 
	{
		SimpleSelectQuery query = new SimpleSelectQuery(EntityContentFileDbMap.MAP);
		query.addWhere("id", id);
		EntityContentFile contentFile = super.loadObject(query, con);
		return contentFile;
	}

	public List<EntityContentFile> loadByEntityId(Id entityId) throws KeyNotFoundException,
			PersistenceException 
	{
		return loadByEntityId(entityId, null);
	}

	public List<EntityContentFile> loadByEntityId(Id entityId, Connection con) throws KeyNotFoundException,
			PersistenceException 
	{

		// Files, aliased f, are inner-joined to the link table, aliased l, on the "id" property of
		// each map. On the link side that property is the files_pk1 column, so only files with a
		// link row can match.
		SimpleJoinQuery query = new SimpleJoinQuery(EntityContentFileDbMap.MAP, FILE_ALIAS);
		query.setSingleObject(true);
		query.addJoin(SimpleJoinQuery.JoinType.Inner, EntityContentFileDbMap.ENTITY_CONTENTS_FILES_MAP,
				FILES_LINK_ALIAS, "id", "id", false);

		// where l.entityId=entityId
		Criteria criteria = query.getCriteria();
		CriterionBuilder builder = criteria.createBuilder(FILES_LINK_ALIAS);
		Criterion entityFilter = builder.equal("entityId", entityId);
		criteria.add(entityFilter);

		List<EntityContentFile> retList = super.loadList(query, con);

		// The entity id is copied from the argument onto each result, because it is used only as a
		// filter on the link table; an empty result leaves nothing to set.
		for (EntityContentFile cFile : retList) {
			cFile.setEntityId(entityId);
		}

		return retList;
	}
}
