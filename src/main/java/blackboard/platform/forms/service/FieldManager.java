package blackboard.platform.forms.service;

import blackboard.persist.metadata.AttributeDefinition;
import blackboard.platform.forms.Field.FieldType;
import blackboard.platform.forms.Field;

import java.util.List;

/**
 * Knows which kinds of form fields suit an attribute and creates them.
 */
public interface FieldManager
{
  /**
   * Pass one of the returned types, with the same definition, to instantiateField.
   */
  List<FieldType> getSupportedFieldTypes(AttributeDefinition attributeDefinition);

  Field instantiateField(FieldType type, AttributeDefinition definition);
}
