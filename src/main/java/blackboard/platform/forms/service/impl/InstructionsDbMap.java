/*
 * Binds Instructions properties to columns of the Instructions table (the key, formatted text,
 * owning step and display position) as one static map. The instructions persister reads this map
 * when it saves or deletes rows.
 */
package blackboard.platform.forms.service.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.forms.Instructions;
import blackboard.platform.forms.Step;

/**
 * Define the mapping of a Instructions elements to the instructions table
 * in the Learn Framework.
 */
public class InstructionsDbMap
{ 
  public static final DbBbObjectMap MAP = new DbBbObjectMap(Instructions.class, "Instructions");

  static
  {
    // Only the key uses OUTPUT and NONE, where every other column uses INPUT for both uses.
    MAP.addMapping(new IdMapping("id", Instructions.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new FormattedTextMapping("Text", "instructions", "text_format_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // FormUtil sets StepId from the saved step just before persisting, so this column ties each
    // row to its step.
    MAP.addMapping(new IdMapping("StepId", Step.DATA_TYPE, "step_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Order", "display_order", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
