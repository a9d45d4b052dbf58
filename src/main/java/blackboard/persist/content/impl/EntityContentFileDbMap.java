/*
 * Holds two maps for EntityContentFile. MAP covers the files table and is built from every mapping
 * of ContentFileDbMap.MAP. ENTITY_CONTENTS_FILES_MAP covers the entity_contents_files link table,
 * which ties a file id to an entity. Both are filled at class load.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.ContentFile;
import blackboard.data.content.EntityContentFile;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.util.List;
import java.util.ListIterator;

public class EntityContentFileDbMap extends DbBbObjectMap {
	public EntityContentFileDbMap(Class<?> objectClass, String strTableName) {
		super(objectClass, strTableName);
	}

	public static final DbObjectMap MAP;

	public static final DbObjectMap ENTITY_CONTENTS_FILES_MAP;

	static {
		MAP = new EntityContentFileDbMap(EntityContentFile.class, "files");
		appendMapping(ContentFileDbMap.MAP, MAP);

		ENTITY_CONTENTS_FILES_MAP = new DbBbObjectMap(EntityContentFile.class, "entity_contents_files");
		ENTITY_CONTENTS_FILES_MAP.addMapping(new IdMapping("ContentId", EntityContentFile.DATA_TYPE, "pk1",
				Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
		ENTITY_CONTENTS_FILES_MAP.addMapping(new IdMapping("id", ContentFile.DATA_TYPE, "files_pk1",
				Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		// entityId spans two columns through EntityIdMapping, so a link row stores both the
		// entity's key and its type key.
		ENTITY_CONTENTS_FILES_MAP.addMapping(new EntityIdMapping("entityId", "entity_data_pk1",
				"entity_data_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
	}

	/**
	 * Adds every mapping of the source map to the target map.
	 */
	public static void appendMapping(DbObjectMap src, DbObjectMap tgt) 
	{
		List<Mapping> list;
		ListIterator<Mapping> iter;
		Mapping map;

		// The same Mapping instances, not copies, are added to tgt in src's list order; an empty
		// source list adds nothing.
		list = src.getMappingList();
		iter = list.listIterator();
		while (iter.hasNext()) {
			map = iter.next();
			tgt.addMapping(map);
		}
	}
}
