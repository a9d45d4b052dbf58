/*
 * Defines the shared mapping between AvailabilityRule objects and the avl_rule table. The static
 * block fills it once, mapping the key, the title, the owning content item and the rule type.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.Content;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class AvailabilityRuleDbMap
{
  /**
   * <p>DbObjectMap for AvailabilityRule
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(AvailabilityRule.class, "avl_rule");

  static
  { AvailabilityRuleDbMap.MAP.addMapping(new IdMapping("id", AvailabilityRule.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    AvailabilityRuleDbMap.MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    AvailabilityRuleDbMap.MAP.addMapping(new IdMapping("ContentId", Content.DATA_TYPE, "course_contents_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    BbEnumMapping mapping = new BbEnumMapping("RuleType", "rule_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    // Rule types are stored as the single letters U and S. The loader's hand-written SQL compares
    // rule_type to 'U' directly, so these codes must stay in step with it.
    mapping.bind(AvailabilityRule.Type.USER, "U");
    mapping.bind(AvailabilityRule.Type.SYSTEM, "S");
    mapping.setDefault(AvailabilityRule.Type.DEFAULT);
    AvailabilityRuleDbMap.MAP.addMapping(mapping);
  }
}
