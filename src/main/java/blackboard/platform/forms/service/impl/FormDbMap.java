/*
 * Declares the mapping between Form properties and columns of the "form" table, which
 * FormDbLoaderImpl builds its queries from; the property names registered here are the ones passed
 * to addWhere and addOrderBy there.
 */
package blackboard.platform.forms.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.forms.Form;

/**
 * Form table mapping
 */
public class FormDbMap
{

  /**
   * Shared static map bound to the Form class and the "form" table.
   */
  public static final DbBbObjectMap MAP = new DbBbObjectMap(Form.class, "form");

  /**
   * Runs once when the class loads, so every mapping is in place before any query uses MAP.
   */
  static
  {
    // The id property maps to pk1 with Use.OUTPUT and Use.NONE, unlike every other column here,
    // which is registered with Use.INPUT twice.
    MAP.addMapping(new IdMapping("id", Form.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("integrationKey", "integration_key", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("isDefault", "default_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isSystemAvailable", "system_available_ind", Use.INPUT, Use.INPUT, false));
    // Instructions span two columns: the text itself and text_format_type for its format.
    MAP.addMapping(new FormattedTextMapping("instructions", "instructions", "text_format_type", Use.INPUT, Use.INPUT,
        false, true));
    MAP.addMapping(new BooleanMapping("isHidden", "hidden_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("pageHeader", "page_header", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("title", "title", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("entityKey", "entity_key", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("description", "description", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("unitRestricted", "unit_restricted_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("includeChildUnits", "unit_children_ind", Use.INPUT, Use.INPUT, false));
  } 

}
