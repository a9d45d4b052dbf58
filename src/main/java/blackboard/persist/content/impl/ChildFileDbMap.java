/*
 * Describes how ChildFile attributes map to the columns of the files table, as one static MAP that
 * the ChildFile loader and persister both use. Plain attributes map directly to columns. The
 * Action and StorageType enums are translated through bound string codes with a default value.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.ChildFile;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * ChildFile's DB mapping
 * 
 * @see DbObjectMap
 */
@SuppressWarnings("rawtypes")
public class ChildFileDbMap extends DbBbObjectMap
{
  public ChildFileDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }

  /**
   * Built once in the static block below and shared by every user of this class.
   */
  public static final DbObjectMap MAP;
  public static final BbEnumMapping ACTION_MAPPING;

  static
  {
    MAP = new ChildFileDbMap(ChildFile.class, "files");

    // The id (pk1) and modifiedDate (dtmodified) mappings use different Use flags from the rest.
    // Every other mapping passes INPUT for both flags.
    MAP.addMapping(new IdMapping("id", ChildFile.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(
        new IdMapping("ParentId", ChildFile.DATA_TYPE, "parent_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsRecycled", "recycled", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new LongMapping("Size", "file_size", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "file_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("LinkName", "link_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    ACTION_MAPPING = new BbEnumMapping("Action", "file_action", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    // BROKEN_IMAGE is the only action with a code, "BRKIMG". Any other value is handled through
    // the DEFAULT set on the next line.
    ACTION_MAPPING.bind(ChildFile.Action.BROKEN_IMAGE, "BRKIMG");
    ACTION_MAPPING.setDefault(ChildFile.Action.DEFAULT);
    MAP.addMapping(ACTION_MAPPING);

    // Unlike ACTION_MAPPING, this mapping is held only by MAP and is not exposed as a field.
    final BbEnumMapping storageTypeMapping = new BbEnumMapping("StorageType", "storage_type", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false);
    storageTypeMapping.bind(AbstractContentFile.StorageType.LOCAL, "LOCAL");
    storageTypeMapping.bind(AbstractContentFile.StorageType.CS, "CS");
    // Storage values other than LOCAL ("LOCAL") and CS ("CS") are handled through
    // StorageType.DEFAULT.
    storageTypeMapping.setDefault(AbstractContentFile.StorageType.DEFAULT);
    MAP.addMapping(storageTypeMapping);
  }
}
