/*
 * Declares the two table maps for content files and fills them in a static block. Both maps build
 * ContentFile objects: MAP with the file's own columns and COURSE_CONTENTS_FILES_MAP with only the
 * file id and content id of a link row. ContentFileDbLoaderImpl joins and combines the two to give
 * a file its content id.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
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
 * Maps content files: MAP is the file row (table files), COURSE_CONTENTS_FILES_MAP the row that
 * attaches a file to a content item (table course_contents_files).
 */
public class ContentFileDbMap
{
  /**
   * Holds the file's own columns, with pk1 as its id.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(ContentFile.class, "files");

  /**
   * Maps the same ContentFile class to link rows, so a loaded link comes back as a ContentFile
   * holding just id and ContentId.
   */
  public static final DbObjectMap COURSE_CONTENTS_FILES_MAP = new DbBbObjectMap(ContentFile.class, "course_contents_files");

  /**
   * Runs after both fields above are assigned, since static initializers run in source order;
   * moving the block above them would leave the maps null here.
   */
  static
  {
    MAP.addMapping(new IdMapping("id", ContentFile.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Both uses are NONE, unlike the other columns.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new BooleanMapping("IsRecycled", "recycled", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new LongMapping("Size", "file_size", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "file_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("LinkName", "link_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    // Stores each Action constant as a fixed code, for example EMBED as "EMBED" and BROKEN_IMAGE
    // as "BRKIMG"; a new constant needs its own bind call here.
    BbEnumMapping actionMapping = new BbEnumMapping("Action", "file_action", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    actionMapping.bind(ContentFile.Action.BROKEN_IMAGE, "BRKIMG");
    actionMapping.bind(ContentFile.Action.EMBED, "EMBED");
    actionMapping.bind(ContentFile.Action.LINK, "LINK");
    actionMapping.bind(ContentFile.Action.PACKAGE, "PACKAGE");
    // DEFAULT is set as the fallback value of the mapping and has no code bound.
    actionMapping.setDefault(ContentFile.Action.DEFAULT);
    MAP.addMapping(actionMapping);

    BbEnumMapping storageTypeMapping = new BbEnumMapping("StorageType", "storage_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    storageTypeMapping.bind(AbstractContentFile.StorageType.LOCAL, "LOCAL");
    storageTypeMapping.bind(AbstractContentFile.StorageType.CS, "CS");
    // Only LOCAL and CS are bound; DEFAULT is set as the fallback value, as for Action.
    storageTypeMapping.setDefault(AbstractContentFile.StorageType.DEFAULT);
    MAP.addMapping(storageTypeMapping);

    // Here id reads files_pk1, the link's foreign key to the file, not a pk1 of its own; that lets
    // the loader match link rows to file rows by id.
    COURSE_CONTENTS_FILES_MAP.addMapping(new IdMapping("id", ContentFile.DATA_TYPE, "files_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, true));
    COURSE_CONTENTS_FILES_MAP.addMapping(new IdMapping("ContentId", Content.DATA_TYPE, "course_contents_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
