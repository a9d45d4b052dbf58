/*
 * Maps the files table to UploadedFile objects through a static MAP filled once when the class is
 * initialized. The file action is stored as a short code through an enum mapping whose codes are
 * bound before it is added to MAP.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.UploadedFile;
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
 * The class has no instance members; it serves only as the holder of MAP.
 */
public class UploadedFileDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(UploadedFile.class, "files");

  static
  {
    MAP.addMapping(new IdMapping("id", UploadedFile.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    // The parent is typed as UploadedFile, so parent_pk1 points at another files row.
    MAP.addMapping(new IdMapping("ParentId", UploadedFile.DATA_TYPE, "parent_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("FileName", "file_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // File size is mapped as a long.
    MAP.addMapping(new LongMapping("FileSize", "file_size", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // file Action
    BbEnumMapping ACTION_MAPPING = new BbEnumMapping("FileAction", "file_action", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    // BROKEN_IMAGE is stored as "BRKIMG"; every other bound action is stored under its own
    // constant's spelling.
    ACTION_MAPPING.bind(UploadedFile.Action.BROKEN_IMAGE, "BRKIMG");
    ACTION_MAPPING.bind(UploadedFile.Action.EMBED, "EMBED");
    ACTION_MAPPING.bind(UploadedFile.Action.INSTITUION, "INSTITUION");
    ACTION_MAPPING.bind(UploadedFile.Action.LINK, "LINK");
    ACTION_MAPPING.bind(UploadedFile.Action.PACKAGE, "PACKAGE");
    ACTION_MAPPING.bind(UploadedFile.Action.PORTFOLIO, "PORTFOLIO");
    // DEFAULT gets no code of its own; it is set as the mapping's default instead.
    ACTION_MAPPING.setDefault(UploadedFile.Action.DEFAULT);
    // Added only after all bindings and the default are set on it.
    MAP.addMapping(ACTION_MAPPING);

    MAP.addMapping(new StringMapping("LinkName", "link_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("Recycled", "recycled", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
