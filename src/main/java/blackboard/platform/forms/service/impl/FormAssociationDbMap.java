/*
 * Holds the database mapping for FormAssociation, which links an entity identifier to a form
 * through the entity_form table.
 */
package blackboard.platform.forms.service.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.forms.Form;
import blackboard.platform.forms.FormAssociation;
import blackboard.platform.forms.Instructions;

public class FormAssociationDbMap
{
  public static final DbBbObjectMap MAP = new DbBbObjectMap(FormAssociation.class, "entity_form");

  static
  {
    MAP.addMapping(new IdMapping("id", Instructions.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // The entity is stored as a string in entity_id rather than as an Id, while the form is
    // referenced through form_pk1 as a Form id.
    MAP.addMapping(new StringMapping("entityId", "entity_id", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("formId", Form.DATA_TYPE, "form_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
