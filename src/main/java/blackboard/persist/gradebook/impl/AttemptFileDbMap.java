/*
 * Defines how attempt files map to the database. MAP binds AttemptFile properties to the "files"
 * table. ATTEMPT_FILES_MAP binds the file id, attempt id and file type to the "attempt_files" join
 * table. Both maps are filled once in the static block and shared as constants. FILE_TYPE_MAPPING
 * is exposed on its own so the persister can marshal the file type into its stored-procedure call.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.AttemptFile;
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
 * Database mappings for attempt files and their attempt join records.
 */
public class AttemptFileDbMap extends DbBbObjectMap
{
  public AttemptFileDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }

  /**
   * Static fields initialize in textual order, so MAP already exists when the static block below
   * adds its mappings.
   */
  public static final DbObjectMap MAP = new AttemptFileDbMap(AttemptFile.class, "files");
  public static final DbObjectMap ATTEMPT_FILES_MAP;

  public static final BbEnumMapping FILE_TYPE_MAPPING;
  
  static
  {
    // id
    MAP.addMapping(new IdMapping("id", AttemptFile.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new IdMapping("ParentId", AttemptFile.DATA_TYPE, "parent_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("BbUuid", "bb_uuid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("IsRecycled", "recycled", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new LongMapping("FileSize", "file_size", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "file_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("LinkName", "link_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The action is stored as text, and the four bound names are what the column holds. DEFAULT is
    // registered as the fallback for anything outside those bindings.
    BbEnumMapping mapping = new BbEnumMapping("Action", "file_action", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false);
    mapping.bind(AttemptFile.Action.EMBED, "EMBED");
    mapping.bind(AttemptFile.Action.LINK, "LINK");
    mapping.bind(AttemptFile.Action.PACKAGE, "PACKAGE");
    mapping.bind(AttemptFile.Action.PORTFOLIO, "PORTFOLIO");
    mapping.setDefault(AttemptFile.Action.DEFAULT);
    MAP.addMapping(mapping);
    
    ATTEMPT_FILES_MAP = new DbBbObjectMap(AttemptFile.class, "attempt_files");
    // The join table's files_pk1 column is mapped to the "id" property, so a delete by id matches
    // join rows on the file's key.
    ATTEMPT_FILES_MAP.addMapping(new IdMapping("id", AttemptFile.DATA_TYPE, "files_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    ATTEMPT_FILES_MAP.addMapping(new IdMapping("AttemptId", Attempt.DATA_TYPE, "attempt_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    FILE_TYPE_MAPPING = new BbEnumMapping("FileType", "file_type", Mapping.Use.INPUT,
            Mapping.Use.INPUT, false);
        // File types are stored as one-letter codes; changing a code would stop existing rows from
        // mapping back to their type.
        FILE_TYPE_MAPPING.bind(AttemptFile.FileType.STUDENT, "S");
        FILE_TYPE_MAPPING.bind(AttemptFile.FileType.INSTRUCTOR_COMMENTS, "C");
        FILE_TYPE_MAPPING.bind(AttemptFile.FileType.INSTRUCTOR_NOTES, "N");
        FILE_TYPE_MAPPING.setDefault(AttemptFile.FileType.DEFAULT);
    ATTEMPT_FILES_MAP.addMapping(FILE_TYPE_MAPPING);
  }
}
