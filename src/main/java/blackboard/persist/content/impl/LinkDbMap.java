package blackboard.persist.content.impl;

import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Provides the mapping of the DB fields of the 
 * Link data object (stored in table
 * 'link') to the getters and setters of the Link class.
 *
 */


public class LinkDbMap
{
  /**
   * This is the shared mapping for the link table, built once in the static block below. Persister
   * queries depend on the order and set of mappings added.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Link.class, "link");
  public static final BbEnumMapping LINK_SOURCE_TABLE_MAPPING;
  static
  {
    // PK
    MAP.addMapping(new IdMapping("id", Link.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    // -- mutable fields --
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Input on both insert and update, so the availability flag is written on every persist.
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // used for a "link-to-an-annoucement" reference
    MAP.addMapping(new IdMapping("AnnouncementId", 
                                  Announcement.DATA_TYPE,
                                 "announcements_pk1", 
                                  Mapping.Use.INPUT, 
                                  Mapping.Use.INPUT, 
                                  false));

    // used for a "link-to-a-course_toc" reference
    MAP.addMapping(new IdMapping("CourseTocId", 
                                  CourseToc.DATA_TYPE, 
                                 "course_toc_pk1", 
                                  Mapping.Use.INPUT, 
                                  Mapping.Use.INPUT, 
                                  false));

    // used for a "link-to-a-coursecontent" reference
    MAP.addMapping(new IdMapping("CourseContentId", 
                                  Content.DATA_TYPE, 
                                 "course_contents_pk1", 
                                  Mapping.Use.INPUT, 
                                  Mapping.Use.INPUT, 
                                  false));
              
    // type of referred to, which is stored in the DB as the name of the referred-to table
    LINK_SOURCE_TABLE_MAPPING = new BbEnumMapping("LinkSourceTable", "link_source_table", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.CONTENT, "COURSE_CONTENTS");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.COURSE_ASSESSMENT, "COURSE_ASSESSMENT");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.COLLAB_SESSION, "COLLAB_SESSION");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.BLOG_JOURNAL, "BLOGS");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.COURSE_TOC, "COURSE_TOC");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.GROUP, "GROUPS");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.FORUM, "FORUM_MAIN");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.STAFF_INFO, "STAFFINFORMATION");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.TOOL, "NAVIGATION_ITEM");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.MODULE_PAGE, "TAB");
    // Any link_source_table value that is not bound above reads back as DEFAULT, so a missing bind
    // does not fail on load.
    LINK_SOURCE_TABLE_MAPPING.setDefault(Link.ReferredToType.DEFAULT);
    MAP.addMapping(LINK_SOURCE_TABLE_MAPPING);
    // This must be added after LINK_SOURCE_TABLE_MAPPING, because it reads the type through that
    // same mapping object to type the id.
    MAP.addMapping(new ReferredToIdMapping(LINK_SOURCE_TABLE_MAPPING));
  }
  
  /**
   * This mapping reads link_source_pk1 and types the id by the referred-to type held in
   * link_source_table.
   */
  private static class ReferredToIdMapping extends IdMapping
  {
    private BbEnumMapping _refdToTypeMapping = null;
    
    public ReferredToIdMapping(BbEnumMapping refdToTypeMapping)
    {
      // The type is unknown at construction, so NULL_DATA_TYPE is used here and the real type is
      // set on unmarshall.
      super("LinkSourceId", DataType.NULL_DATA_TYPE, "link_source_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
      _refdToTypeMapping = refdToTypeMapping;
    }

    public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
    throws SQLException, PersistenceException
    {
      // parent class correctly retrieves the id, we need only obtain and decorate
      // it with the corresponding data type obtained from the DB column
      // holding the referred-to type (link_source_table)
      Id id = (Id)super.unmarshall(container, rst, strTableAlias);
      // This reads link_source_table from the same row, so the result set must include that column
      // alongside link_source_pk1.
      Link.ReferredToType refdToType = (Link.ReferredToType)_refdToTypeMapping.unmarshall(container, rst, strTableAlias);
      // The parent reads the key with NULL_DATA_TYPE, so only its external string is kept and the
      // key is rebuilt with the real data type. A null type here would throw.
      return container.generateId(refdToType.toDataType(), id.toExternalString());
    }

    public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
    {
      // parent class correctly retrieves the id, we need only obtain and decorate
      // it with the corresponding data type obtained from the DB column
      // holding the referred-to type (link_source_table)
      Id id = (Id)super.unmarshall(container, stmt, nStartPos);
      // This passes the same nStartPos to both mappings, so which parameter each one reads depends
      // on how each mapping uses the start position.
      Link.ReferredToType refdToType = (Link.ReferredToType)_refdToTypeMapping.unmarshall(container, stmt, nStartPos);
      return container.generateId(refdToType.toDataType(), id.toExternalString());
    }
  }
}
