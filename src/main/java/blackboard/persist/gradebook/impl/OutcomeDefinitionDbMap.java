/*
 * Builds, once at class load, one static object-relational map that ties each property of
 * OutcomeDefinition to a column of the gradebook_main table. The persister in this package passes
 * MAP to doPersist when it writes a row. Each mapping pairs a property name with a column name and
 * two Use settings. Enum-valued properties either get their stored codes through explicit bind
 * calls or take the enum's full values() array. Every mapping is added inside the static
 * initializer, so MAP is complete before any other code can reach it.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.gradebook2.GradableItem;

@Deprecated
public class OutcomeDefinitionDbMap
{

  /**
   * This single mapping for OutcomeDefinition is filled in by the static block below and never
   * reassigned, so every caller that reads MAP sees the same set of mappings.
   */
  public static final DbObjectMap MAP;
  static
  {
    MAP = new DbBbObjectMap(OutcomeDefinition.class, "gradebook_main");
    // The AsiObject data type is built here from its class name string rather than taken from a
    // constant, and only the asiObjectId key mapping below uses it.
    DataType ASI_OBJECT_DATA_TYPE = new DataType("blackboard.data.qti.asi.AsiObject");
    // The primary key pk1 uses OUTPUT and NONE where every other mapping uses INPUT twice, so the
    // id is handled differently from the data columns; it is also the only IdMapping here whose
    // final flag is true.
    MAP.addMapping(new IdMapping("id", OutcomeDefinition.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("asiObjectId", ASI_OBJECT_DATA_TYPE, "qti_asi_data_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("courseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("contentId", Content.DATA_TYPE, "course_contents_pk1", Use.INPUT, Use.INPUT, false));
    // categoryId is stored in the gradebook_type_pk1 column, so the property and column names
    // differ.
    MAP.addMapping(new IdMapping("categoryId", OutcomeDefinitionCategory.DATA_TYPE, "gradebook_type_pk1", Use.INPUT, Use.INPUT, false));
    // scaleId and secondaryScaleId both refer to OutcomeDefinitionScale rows, through two separate
    // translator columns.
    MAP.addMapping(new IdMapping("scaleId", OutcomeDefinitionScale.DATA_TYPE, "gradebook_translator_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("secondaryScaleId", OutcomeDefinitionScale.DATA_TYPE, "secondary_translator_pk1", Use.INPUT, Use.INPUT, false));
    // title, display_title and description pass one more true flag than the other string mappings
    // in this map.
    MAP.addMapping(new StringMapping("title", "title", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("display_title", "display_title", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("description", "description", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new IntegerMapping("position", "position", Use.INPUT, Use.INPUT, false));
    // The property named date is stored in due_date, while dateCreated and dateModified further
    // down use date_added and date_modified.
    MAP.addMapping(new CalendarMapping("date", "due_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("linkId", "linkrefid", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new FloatMapping("possible", "possible", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new FloatMapping("weight", "weight", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isVisible", "visible_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isHideAttempt", "hide_attempt_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ignoreUnscoredAttempts", "ignore_unscored_ind", Use.INPUT, Use.INPUT, false));
    // calculationType is stored as a one-letter code in calculated_ind: TOTAL is written as T,
    // WEIGHTED_TOTAL as W and NON_CALCULATED as N. Each constant that must be stored needs its own
    // bind call here.
    BbEnumMapping calculationTypeMapping = new BbEnumMapping("calculationType", "calculated_ind", Use.INPUT, Use.INPUT, false);
    calculationTypeMapping.bind(OutcomeDefinition.CalculationType.TOTAL, "T");
    calculationTypeMapping.bind(OutcomeDefinition.CalculationType.WEIGHTED_TOTAL, "W");
    calculationTypeMapping.bind(OutcomeDefinition.CalculationType.NON_CALCULATED, "N");
    MAP.addMapping(calculationTypeMapping);
    MAP.addMapping(new BooleanMapping("isScorable", "scorable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("dateCreated", "date_added", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("dateModified", "date_modified", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("handlerUrl", "ext_atmpt_handler_url", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("analysisUrl", "ext_asmt_analysis_url", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("scoreProviderHandle", "score_provider_handle", Use.INPUT, Use.INPUT, false));
    // aggregationModel is stored as a digit string in aggregation_model, and this mapping passes
    // one more true flag than calculationTypeMapping does.
    BbEnumMapping AGGREGATION_MODEL = new BbEnumMapping("aggregationModel", "aggregation_model", Use.INPUT, Use.INPUT,
        false, true);
    // The codes run from 1 to 5 in the order LAST, HIGHEST, LOWEST, FIRST, AVERAGE. For example,
    // an OutcomeDefinition that keeps the HIGHEST attempt writes "2" to the column.
    AGGREGATION_MODEL.bind(OutcomeDefinition.AggregationModel.LAST, "1");
    AGGREGATION_MODEL.bind(OutcomeDefinition.AggregationModel.HIGHEST, "2");
    AGGREGATION_MODEL.bind(OutcomeDefinition.AggregationModel.LOWEST, "3");
    AGGREGATION_MODEL.bind(OutcomeDefinition.AggregationModel.FIRST, "4");
    AGGREGATION_MODEL.bind(OutcomeDefinition.AggregationModel.AVERAGE, "5");

    // DEFAULT is registered as this mapping's fallback value and has no bind of its own.
    AGGREGATION_MODEL.setDefault(OutcomeDefinition.AggregationModel.DEFAULT);

    MAP.addMapping(AGGREGATION_MODEL);
    // From here on, several properties such as deleted_ind and multiple_attempts use the column
    // name itself as the property name.
    MAP.addMapping(new BooleanMapping("deleted_ind", "deleted_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("multiple_attempts", "multiple_attempts", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("showStatsToStudents", "stat_visible_to_stu_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new FloatMapping("tool_computed_points", "tool_computed_points", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("grading_decimal_places", "grading_decimal_places", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("delegated_grading_ind", "delegated_grading_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("anonymous_grading_ind", "anonymous_grading_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("anon_grading_release_date", "anon_grading_release_date", Use.INPUT, Use.INPUT, false));

    // Unlike the two BbEnumMapping cases, this mapping binds no codes by hand. It takes the full
    // values() array of AnonymousGradingReleaseCriteria and has no trailing boolean flag.
    JavaEnumMapping ANON_GRADING_RELEASE_CRITERIA = new JavaEnumMapping("anon_grading_rel_crit", "anon_grading_rel_crit",
        Use.INPUT, Use.INPUT, GradableItem.AnonymousGradingReleaseCriteria.values());
    MAP.addMapping(ANON_GRADING_RELEASE_CRITERIA);
  }
}
