/*
 * Builds, once at class load, the DbObjectMap that ties CourseContentHandler properties to the
 * course_content_handlers table. The loader and persister both fetch it through getMap, and their
 * query filters use the property names registered here, so renaming one breaks those queries.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseContentHandler;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.plugin.ContentHandler;

public class CourseContentHandlersMappingFactory implements MappingStrategy<DbObjectMap>
{
  /**
   * MappingBuilder hands a reflection-based map for the class to buildMapping on a fresh instance
   * of this factory.
   */
  private final static DbObjectMap MAP = MappingBuilder.buildMapping(new ReflectionObjectMap(CourseContentHandler.class,
                                                                                             "course_content_handlers"),
                                                                    new CourseContentHandlersMappingFactory());
  

  @Override
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // The primary key pk1 is output-only and never used as input.
    map.addMapping(new IdMapping("id",  CourseContentHandler.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // The content handler, course and availability columns are all used as input both on insert
    // and on update.
    map.addMapping(new IdMapping("contentHandlerId",  ContentHandler.DATA_TYPE, "content_handlers_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping("courseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("isAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    return map;
  }

  public static final DbObjectMap getMap()
  {
    return MAP;
  }

}
