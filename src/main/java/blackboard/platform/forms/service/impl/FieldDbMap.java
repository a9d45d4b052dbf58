/*
 * Maps Field objects to the Field table: the static MAP pairs each Field property with its column,
 * and newObjectInstance builds the concrete Field subclass for a row. That method reads the
 * field_type, attribute_name and attribute_entity_type columns, then resolves them through the
 * entity type registry and the attribute definition manager into an AttributeDefinition. It then
 * reflectively calls the subclass constructor that takes that definition. FieldDbPersisterImpl
 * uses MAP both to persist fields and to delete them by id.
 */
package blackboard.platform.forms.service.impl;

import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.RelationshipAttributeDefinition;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.Step;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Defines the database mapping for a {@link Field}.
 */
public class FieldDbMap extends DbBbObjectMap
{
  /**
   * Used only by newObjectInstance, to turn the entity type and attribute name stored in a row
   * into an AttributeDefinition.
   */
  AttributeDefinitionManager                _adm      = AttributeDefinitionManagerFactory
                                                          .getInstance();

  /**
   * Resolves the attribute_entity_type key read from a row into the DataType that the definition
   * lookup needs.
   */
  EntityTypeRegistry                        _registry = EntityTypeRegistryFactory
                                                          .getInstance();

  public FieldDbMap()
  {
    super(Field.class, "Field");
  }

  /**
   * The mapping for a {@link Field}.
   */
  public static final DbBbObjectMap MAP = new FieldDbMap();

  /**
   * Runs after MAP is assigned because it reads MAP, so this block must stay below the field
   * declaration for the class to compile. The id maps to pk1, and every other mapping links a bean
   * property name such as StepId or Order to its column.
   */
  static
  {
    MAP.addMapping(new IdMapping("id", Field.DATA_TYPE, "pk1", Mapping.Use.OUTPUT,
        Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("AttributeName", "attribute_name",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("AttributeEntityType",
        "attribute_entity_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Cols", "cols_width", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new ClobMapping("Help", "help", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("IsBbRequired", "bb_required_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsHidden", "hidden_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsRequired", "required_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsWritable", "writable_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Label", "label", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("defaultValue", "default_value",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new IntegerMapping("Rows", "rows_height",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("StepId", Step.DATA_TYPE, "step_pk1",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Order", "display_order",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new JavaEnumMapping("fieldType", "field_type",
        Mapping.Use.INPUT, Mapping.Use.INPUT, Field.FieldType.values()));
  }

  /**
   * Reads three columns before anything else. The enum in field_type picks the Field subclass
   * through getFieldClass, and the attribute name plus the entity type key locate the
   * AttributeDefinition. If the definition is a RelationshipAttributeDefinition, the constructor
   * taking that type is called. Any other result, including null, is passed to the constructor
   * taking PropertyAttributeDefinition. Only the instance is built here; the remaining mapped
   * columns are not read in this method.
   */
  @Override
  public Field newObjectInstance(ResultSet rst, String strTableAlias)
      throws SQLException, PersistenceException
  {
    // we handle the field manually because we want to instanciate a subclass
    // for FieldType
    JavaEnumMapping map = (JavaEnumMapping) getMapping("fieldType");
    Field f = null;
    Field.FieldType type = (Field.FieldType) map.unmarshall(null, rst, strTableAlias);
    String attributeName = (String) getMapping("AttributeName").unmarshall(
        null, rst, strTableAlias);
    String entityTypeKey = (String) getMapping("AttributeEntityType")
        .unmarshall(null, rst, strTableAlias);

    DataType attributeEntityDataType = _registry
        .getDataType(entityTypeKey);
    AttributeDefinition definition = _adm.getDefinition(
        attributeEntityDataType, attributeName);

    String typeClass = type.getFieldClass();
    try
    {
      Class<?> fieldClass = Class.forName(typeClass);
      if (definition instanceof RelationshipAttributeDefinition)
      {
        f = (Field) fieldClass.getConstructor(RelationshipAttributeDefinition.class).newInstance(
            (RelationshipAttributeDefinition) definition);
      }
      else
      {
        f = (Field) fieldClass.getConstructor(PropertyAttributeDefinition.class).newInstance((PropertyAttributeDefinition) definition);
      }
      return f;
    }
    catch (Exception e)
    {
      // A failure in loading the class, finding a public constructor, casting or constructing is
      // reported as a PersistenceException naming the class.
      throw new PersistenceException(
          "Unable to instanciate field instance for type: " + typeClass, e);
    }
  }
}
