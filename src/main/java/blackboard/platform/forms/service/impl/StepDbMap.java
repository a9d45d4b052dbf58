/*
 * Binds Step properties to columns of the step table as one static map, keyed on pk1.
 */
package blackboard.platform.forms.service.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.forms.Form;
import blackboard.platform.forms.Step;

/**
 * Define the mapping of a Step element to the step
 * table in the Learn Framework.
 */
public class StepDbMap
{ 
  public static final DbBbObjectMap MAP = new DbBbObjectMap(Step.class, "step");

  static
  {
    // The key alone is not INPUT for either use.
    MAP.addMapping(new IdMapping("id", Step.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // FormUtil fills FormId with the saved form's id before persisting each step, which ties the
    // row to its form.
    MAP.addMapping(new IdMapping("FormId", Form.DATA_TYPE, "form_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Order", "display_order", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
