/*
 * Maps rows of the avl_crit table to availability criteria objects and chooses a concrete criteria
 * subclass for each row. The static block registers the column mappings on MAP, including the
 * crit_type enum mapping, and fills _ruleTypeMap. newObjectInstance later reads the RuleType
 * column through that mapping and looks the value up in _ruleTypeMap to pick the class to
 * instantiate. Both structures are filled once during class initialization and are shared by every
 * use of MAP.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.Content;
import blackboard.data.content.avlrule.ACLCriteria;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.content.avlrule.ContentReviewedCriteria;
import blackboard.data.content.avlrule.DateRangeCriteria;
import blackboard.data.content.avlrule.GradeCompletedCriteria;
import blackboard.data.content.avlrule.GradeRangeCriteria;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AvailabilityCriteriaDbMap
  extends DbBbObjectMap
{
  public AvailabilityCriteriaDbMap(String strTableName)
  {
    super(AvailabilityCriteria.class, strTableName);
  }

  // This must be overridden in order to instantiate the correct type of AvailabilityCriteria
  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  { Object bbObject = null;

    // Find the AvailabilityCriteria type
    Mapping map = getMapping("RuleType");
    // The crit_type column is decoded through the RuleType mapping registered in the static block,
    // so a row holding the bound code "DATE_RANGE" yields DATE_RANGE.
    AvailabilityCriteria.RuleType ruleType = (AvailabilityCriteria.RuleType)map.unmarshall(null, rst, strTableAlias);
    Class<?> objectClass = null;
    // GRADE_RANGE and GRADE_RANGE_PERCENT both resolve to GradeRangeCriteria, while DEFAULT has no
    // entry, so a row decoded as DEFAULT yields null here and the next check throws.
    objectClass = _ruleTypeMap.get(ruleType);

    // didn't get a match, bail
    if(objectClass == null)
      throw new PersistenceException("Unable to determine rule type.");

    // Construct a new instance of the found type
    try
    {
      // Reflective construction needs the chosen class to have an accessible no-argument
      // constructor; any failure is rethrown below as a PersistenceException that keeps the
      // original exception as its cause.
      bbObject = objectClass.newInstance();
    }
    catch(Exception err)
    {
      throw new PersistenceException(err.getMessage(), err);
    }

    return(bbObject);
  }

  /**
   * Declared before the static block so that MAP already exists when the block adds its mappings,
   * since static initializers run in textual order.
   */
  public static final DbObjectMap MAP = new AvailabilityCriteriaDbMap("avl_crit");
  public static final BbEnumMapping RULE_TYPE_MAPPING;

  /**
   * Keyed by criteria rule type; a RuleType with no entry here cannot be instantiated by
   * newObjectInstance and makes it throw.
   */
  public static final Map<AvailabilityCriteria.RuleType, Class<?> > _ruleTypeMap;

  static
  {
      MAP.addMapping(new IdMapping("id", AvailabilityCriteria.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
      MAP.addMapping(new CalendarMapping("StartDate", "start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
      MAP.addMapping(new CalendarMapping("EndDate", "end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
      MAP.addMapping(new FloatMapping("MaxScore", "max_score", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
      MAP.addMapping(new FloatMapping("MinScore", "min_score", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
      MAP.addMapping(new IdMapping("RuleId", AvailabilityRule.DATA_TYPE, "avl_rule_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
      MAP.addMapping(new IdMapping("ReviewedContentId", Content.DATA_TYPE, "reviewed_content_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
      MAP.addMapping(new IdMapping("OutcomeDefinitionId", OutcomeDefinition.DATA_TYPE, "gradebook_main_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
      MAP.addMapping(new BooleanMapping("Negate", "negate_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

      // Each bind pairs a RuleType with the text stored in crit_type, so a row holding
      // "GRADE_RANGE_PERCENT" decodes to GRADE_RANGE_PERCENT.
      RULE_TYPE_MAPPING = new BbEnumMapping("RuleType", "crit_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
      RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.ACL, "ACL");
      RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.CONTENT_REVIEWED, "CONTENT_REVIEWED");
      RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.DATE_RANGE, "DATE_RANGE");
      RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.GRADE_COMPLETED, "GRADE_COMPLETED");
      RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.GRADE_RANGE, "GRADE_RANGE");
      RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT, "GRADE_RANGE_PERCENT");
      RULE_TYPE_MAPPING.setDefault(AvailabilityCriteria.RuleType.DEFAULT);
      // The enum mapping is also exposed as the public RULE_TYPE_MAPPING constant, and this call
      // registers it as the "RuleType" mapping that newObjectInstance looks up by name.
      MAP.addMapping(RULE_TYPE_MAPPING);

      _ruleTypeMap = new HashMap<AvailabilityCriteria.RuleType, Class<?>>();
      _ruleTypeMap.put(AvailabilityCriteria.RuleType.ACL, ACLCriteria.class);
      _ruleTypeMap.put(AvailabilityCriteria.RuleType.CONTENT_REVIEWED, ContentReviewedCriteria.class);
      _ruleTypeMap.put(AvailabilityCriteria.RuleType.GRADE_COMPLETED, GradeCompletedCriteria.class);
      _ruleTypeMap.put(AvailabilityCriteria.RuleType.GRADE_RANGE, GradeRangeCriteria.class);
      _ruleTypeMap.put(AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT, GradeRangeCriteria.class);
      _ruleTypeMap.put(AvailabilityCriteria.RuleType.DATE_RANGE, DateRangeCriteria.class);
  }

}
