/*
 * Maps OutcomeDefinitionCategory properties to columns of the gradebook_type table. The map is
 * built once in a static block and shared as MAP by the category loader and persister. Each
 * mapping pairs a property with a column, two Mapping.Use values and one or more flags. Only id
 * uses OUTPUT and NONE; every other mapping is INPUT in both uses.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

@Deprecated
public class OutcomeDefinitionCategoryDbMap
{

  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(OutcomeDefinitionCategory.class, "gradebook_type");
    // pk1 is the one mapping whose uses are OUTPUT then NONE and whose final flag is true. Queries
    // filter on the "id" property, which maps to this column.
    MAP.addMapping(new IdMapping("id", OutcomeDefinitionCategory.DATA_TYPE, "pk1",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("courseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    // The property is title but the column is name, and LoadByCourseIdQuery sorts on that column.
    MAP.addMapping(new StringMapping("title", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false,
        true));
    MAP.addMapping(new ClobMapping("description", "description", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
    MAP.addMapping(new FloatMapping("weight", "weight", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    MAP.addMapping(new BooleanMapping("isUserDefined", "user_defined_ind", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isCalculated", "calculated_ind", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isScorable", "scorable_ind", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("dateCreated", "date_added", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("dateModified", "date_modified", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
  }
}
