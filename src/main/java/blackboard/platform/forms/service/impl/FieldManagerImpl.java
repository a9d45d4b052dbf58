/*
 * Decides which form field types can edit an attribute, and creates a Field of a chosen type.
 * getSupportedFieldTypes sorts an AttributeDefinition into one of three groups: enumerated
 * properties, simple properties looked up by value type in a static table, or relationships
 * matched to a picker type. instantiateField then loads the class named by the chosen FieldType
 * and calls its constructor for the matching definition type. This is the same reflective step
 * that FieldDbMap performs when reading rows.
 */
package blackboard.platform.forms.service.impl;

import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.FileRelationship;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.Relationship;
import blackboard.persist.metadata.RelationshipAttributeDefinition;
import blackboard.persist.metadata.StringRelationship;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.Field.FieldType;
import blackboard.platform.forms.service.FieldManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of the {@link FieldManager} interface.
 */
public class FieldManagerImpl implements FieldManager
{

  /**
   * a map from databean {@linkplain PropertyAttributeDefinition.ValueType}
   * constant into a list of supported field types
   */
  private static final Map<PropertyAttributeDefinition.ValueType, List<FieldType>> _map = new HashMap<PropertyAttributeDefinition.ValueType, List<FieldType>>();
  /**
   * Fills the table once at class load. Each value type gets its own list, and several value types
   * share a field type. For example, MediumString maps to InputText then SpellcheckedText, while
   * LongString and UnlimitedString map to SpellcheckedText only.
   */
  static
  {
    {
      // let's start with formatted text
      List<FieldType> formattedTextFields = new ArrayList<FieldType>();
      formattedTextFields.add(FieldType.TextArea);
      formattedTextFields.add(FieldType.SpellcheckedText);
      _map.put(PropertyAttributeDefinition.ValueType.FormattedText,
          formattedTextFields);
    }

    {
      // short strings
      List<FieldType> shortStringFields = new ArrayList<FieldType>();
      shortStringFields.add(FieldType.InputText);
      _map.put(PropertyAttributeDefinition.ValueType.ShortString,
          shortStringFields);
    }

    {
      List<FieldType> mediumStringFields = new ArrayList<FieldType>();
      mediumStringFields.add(FieldType.InputText);
      mediumStringFields.add(FieldType.SpellcheckedText);
      _map.put(PropertyAttributeDefinition.ValueType.MediumString,
          mediumStringFields);
    }

    {
      List<FieldType> longStringFields = new ArrayList<FieldType>();
      longStringFields.add(FieldType.SpellcheckedText);
      _map.put(PropertyAttributeDefinition.ValueType.LongString,
          longStringFields);
    }

    {
      List<FieldType> unlimitedStringFields = new ArrayList<FieldType>();
      unlimitedStringFields.add(FieldType.SpellcheckedText);
      _map.put(PropertyAttributeDefinition.ValueType.UnlimitedString,
          unlimitedStringFields);
    }

    {
      List<FieldType> intFields = new ArrayList<FieldType>();
      intFields.add(FieldType.Integer);
      _map.put(PropertyAttributeDefinition.ValueType.Integer, intFields);
    }

    {
      List<FieldType> longFields = new ArrayList<FieldType>();
      longFields.add(FieldType.Long);
      _map.put(PropertyAttributeDefinition.ValueType.Long, longFields);
    }

    {
      List<FieldType> floatFields = new ArrayList<FieldType>();
      floatFields.add(FieldType.Float);
      _map.put(PropertyAttributeDefinition.ValueType.Float, floatFields);
    }

    {
      List<FieldType> idFields = new ArrayList<FieldType>();
      idFields.add(FieldType.InputHidden);
      _map.put(PropertyAttributeDefinition.ValueType.Id, idFields);
    }

    {
      List<FieldType> courseIdFields = new ArrayList<FieldType>();
      courseIdFields.add(FieldType.SelectCourse);
      _map.put(PropertyAttributeDefinition.ValueType.LoadableCourseId,
          courseIdFields);
    }

    {
      List<FieldType> userIdFields = new ArrayList<FieldType>();
      userIdFields.add(FieldType.SelectUser);
      _map.put(PropertyAttributeDefinition.ValueType.LoadableUserId,
          userIdFields);
    }

    {
      List<FieldType> booleanFields = new ArrayList<FieldType>();
      booleanFields.add(FieldType.Boolean);
      _map.put(PropertyAttributeDefinition.ValueType.Boolean, booleanFields);
    }

    {
      List<FieldType> calendarFields = new ArrayList<FieldType>();
      calendarFields.add(FieldType.Date);
      _map.put(PropertyAttributeDefinition.ValueType.Date, calendarFields);
    }
    {
      // Time
      List<FieldType> timeFields = new ArrayList<FieldType>();
      timeFields.add(FieldType.Time);
      _map.put(PropertyAttributeDefinition.ValueType.Time, timeFields);
    }
    {
      // DateTime
      List<FieldType> dateTimeFields = new ArrayList<FieldType>();
      dateTimeFields.add(FieldType.DateTime);
      _map.put(PropertyAttributeDefinition.ValueType.DateTime, dateTimeFields);
    }

    {
      // UniqueId values are edited as plain InputText, the same as ShortString.
      List<FieldType> uuidFields = new ArrayList<FieldType>();
      uuidFields.add(FieldType.InputText);
      _map.put(PropertyAttributeDefinition.ValueType.UniqueId, uuidFields);
    }
  }

  /**
   * lookup the supported field types for the simple field types. Adding new
   * {@link FieldType}s here is not enough you must also implement an algorithm
   * that produces a {@link Field} instance out of it, see
   * {@link #instantiateField(FieldType, AttributeDefinition)} for details on
   * that.
   *
   * @param type
   * @return
   */
  private List<FieldType> getSupportedSimpleFieldTypes(PropertyAttributeDefinition.ValueType type)
  {
    // Returns the list stored in the static table, not a copy, so callers must not modify it. A
    // value type with no entry, or a null type, yields no list here.
    List<FieldType> l = _map.get(type);
    if (null != l)
    {
      return l;
    }
    // The message comes from the clp_forms resource bundle under fieldtypes.error, and it is
    // thrown as an unchecked exception instead of returning an empty list.
    String msg = BundleManagerFactory.getInstance().getBundle("clp_forms").getString("fieldtypes.error");
    throw new RuntimeException(msg);
  }

  /**
   * Builds a fresh list on each call, so unlike the simple lookup the caller may change the
   * result. The attribute's value type plays no part in this choice.
   */
  private List<FieldType> getSupportedEnumeratedFieldTypes()
  {
    List<FieldType> fieldTypes = new ArrayList<FieldType>();
    fieldTypes.add(FieldType.RadioGroup);
    fieldTypes.add(FieldType.Select);
    fieldTypes.add(FieldType.SelectBox);
    return fieldTypes;
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.forms.service.FieldManager#getSupportedFieldTypes(blackboard.persist.metadata.AttributeDefinition)
   */
  @Override
  public List<FieldType> getSupportedFieldTypes(
      AttributeDefinition attributeDefinition)
  {
    // Checks run in order. Enumerated properties come first, whatever their value type, and then
    // the value-type table. Relationships get FilePicker or StringPicker according to their
    // relationship class, falling back to Picker. Any other definition, including null, also gets
    // Picker, because instanceof is false for null.
    if (attributeDefinition instanceof PropertyAttributeDefinition)
    {
      PropertyAttributeDefinition pad = (PropertyAttributeDefinition) attributeDefinition;
      if (pad.isEnumerated())
      {
        return getSupportedEnumeratedFieldTypes();
      }
      else
      {
        return getSupportedSimpleFieldTypes(pad.getValueType());
      }
    }
    else if (attributeDefinition instanceof RelationshipAttributeDefinition)
    {
      Relationship<?,?,?> rel = ((RelationshipAttributeDefinition) attributeDefinition)
          .getRelationship();
      if (rel instanceof FileRelationship)
      {
        // Relationship results are new single-element lists, sized to one up front.
        List<FieldType> list = new ArrayList<FieldType>(1);
        list.add(FieldType.FilePicker);
        return list;
      }
      else if (rel instanceof StringRelationship)
      {
        List<FieldType> list = new ArrayList<FieldType>(1);
        list.add(FieldType.StringPicker);
        return list;
      }
      else
      {
      List<FieldType> list = new ArrayList<FieldType>(1);
      list.add(FieldType.Picker);
      return list;
      }
    }
    else
    {
      List<FieldType> list = new ArrayList<FieldType>(1);
      list.add(FieldType.Picker);
      return list;
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.forms.service.FieldManager#instantiateField(blackboard.platform.forms.Field.FieldType,
   *      blackboard.persist.metadata.AttributeDefinition)
   */
  @Override
  public Field instantiateField(FieldType type, AttributeDefinition definition)
  {
    // we handle the field manually because we want to instanciate a subclass
    // for FieldType
    Field f = null;
    // The FieldType names its implementing class as a string, so each FieldType needs a class with
    // a public constructor for the definition type it will receive.
    String typeClass = type.getFieldClass();
    try
    {
      Class<?> fieldClass = Class.forName(typeClass);
      // A RelationshipAttributeDefinition selects the constructor taking that type. Anything else,
      // including null, is cast to PropertyAttributeDefinition, and that cast throws for other
      // definition kinds.
      if (definition instanceof RelationshipAttributeDefinition)
      {
        f = (Field) fieldClass.getConstructor(RelationshipAttributeDefinition.class).newInstance(
            (RelationshipAttributeDefinition) definition);
      }
      else
      {
        f = (Field) fieldClass.getConstructor(PropertyAttributeDefinition.class).newInstance(
            (PropertyAttributeDefinition) definition);
      }
      return f;
    }
    catch (Exception e)
    {
      // Every reflective or cast failure surfaces as an unchecked exception naming both the type
      // and the definition, whereas FieldDbMap reports a PersistenceException for the same step.
      throw new RuntimeException("This field type (" + type
          + ") is not supported for the given attribute definition:"
          + definition, e);
    }
  }
}
