/*
 * Turns rows of the attribute_definition table into property attribute definition objects,
 * choosing the concrete class for each row. A static block registers the column mappings on the
 * shared MAP once, when the class loads. newObjectInstance then looks those mappings up by
 * property name and reads the value type and enumerated attribute type columns from the current
 * result set row. From them it picks one of four outcomes: a class named by the enumerated
 * attribute type, EnumeratedAttributeDefinitionImpl, EnumAttributeDefinition, or
 * BasePropertyDefinition.
 */
package blackboard.persist.metadata.impl;

import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition.ValueType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A DbObjectMap specifically for the AttributeDefinition.
 */
public class AttributeDefinitionDbBbObjectMap extends ReflectionObjectMap 
{
  /**
   * Represents the database table backing this schema.
   * <P>
   */
  public static final DbObjectMap MAP = new AttributeDefinitionDbBbObjectMap(BasePropertyDefinition.class, 
                                                                             "attribute_definition");

  /**
   * The property names registered here ("definitionType", "valueType", "name",
   * "entityDataTypeKey", "enumeratedAttributeType") are the keys newObjectInstance passes to
   * getMapping, so renaming one here breaks that lookup.
   */
  static
  {
    // Of all the mappings, only the pk1 id uses Use.OUTPUT and Use.NONE instead of Use.INPUT
    // twice, and it is typed with BasePropertyDefinition.DATA_TYPE.
    MAP.addMapping(new IdMapping           ("id",                     BasePropertyDefinition.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true)); 
    MAP.addMapping(new StringMapping       ("name",                   "name",                Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping       ("description",            "description",         Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping       ("label",                  "label",               Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping       ("tableName",              "table_name",          Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping       ("columnName",             "column_name",         Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping       ("columnName2",            "column_name_2",       Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping       ("columnName3",            "column_name_3",       Use.INPUT, Use.INPUT, false, true));
    // The values() array gives the JavaEnumMapping the set of constants it can map the column to;
    // the same pattern is used for valueType and status.
    MAP.addMapping(new JavaEnumMapping     ("definitionType",         "attribute_def_type",  Use.INPUT, Use.INPUT, AttributeDefinition.DefinitionType.values()));
    MAP.addMapping(new BooleanMapping      ("external",               "is_external",         Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping      ("secure",                 "is_secure",           Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping      ("securable",              "is_securable",        Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping      ("userVisible",            "user_visible_ind",    Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping      ("writable",               "writable_ind",        Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping      ("systemRequired",         "is_system_required",  Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping       ("entityDataTypeKey",      "entity_datatype",     Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new JavaEnumMapping     ("valueType",              "value_type",          Use.INPUT, Use.INPUT, PropertyAttributeDefinition.ValueType.values()));
    MAP.addMapping(new JavaEnumMapping     ("status",                 "status",              Use.INPUT, Use.INPUT, AttributeDefinition.Status.values()));
    // newObjectInstance casts this entry back to EnumeratedAttributeTypeMapping, so it must stay
    // that type.
    MAP.addMapping(new EnumeratedAttributeTypeMapping ("enumeratedAttributeType", "enum_attribute_type_pk1", Use.INPUT, Use.INPUT));
  }
  
  
  /* (non-Javadoc)
   * @see blackboard.persist.impl.mapping.ReflectionObjectMap#newObjectInstance(java.sql.ResultSet, java.lang.String)
   */
  public Object newObjectInstance (final ResultSet rst, final String strTableAlias) 
    throws SQLException, PersistenceException
  {
    // These casts succeed only because the static block registered these exact mapping classes
    // under these names.
    final JavaEnumMapping definitionTypeMap  = (JavaEnumMapping)getMapping("definitionType");
    final Mapping valueTypeMap  = getMapping("valueType");    
    final Mapping nameMap  = getMapping("name");
    final Mapping dataTypeMap  = getMapping("entityDataTypeKey");
    final EnumeratedAttributeTypeMapping enumTypeMap  = 
      (EnumeratedAttributeTypeMapping)getMapping("enumeratedAttributeType");    
    
    definitionTypeMap.unmarshall(null,  rst, strTableAlias);
    // The value type drives the switch below when the row has no enumerated attribute type; a null
    // value there would make the switch throw NullPointerException.
    final ValueType valueType  = (ValueType)valueTypeMap.unmarshall(null,  rst, strTableAlias);
    
    PropertyAttributeDefinition definition  = null; 
    /* 
     * if the definition has an enumerated attribute type then grab an 
     * instance of the enumerated attribute type to use for this definition
     */
    if(enumTypeMap.isEnumeratedAttributeImpl(null,  rst, strTableAlias))
    {
      // Unlike the other unmarshall calls in this method, this one is given the default
      // DatabaseContainer instead of null.
      final EnumeratedAttributeType type  = 
        (EnumeratedAttributeType)enumTypeMap.unmarshall(DatabaseContainer.getDefaultInstance(), 
                                                   rst, strTableAlias);
      // An enumerated attribute type without an implementation class name falls back to
      // EnumeratedAttributeDefinitionImpl.
      if(type.getImplementationClass()!=null)
      {
        try
        {
          // The class name is resolved through the current thread's context class loader, and
          // newInstance needs an accessible no-argument constructor.
          final Class<?> implClass  = 
            Thread.currentThread().getContextClassLoader().loadClass(type.getImplementationClass());
          // A loaded class that is not a PropertyAttributeDefinition fails this cast, which the
          // catch below also turns into a PersistenceException.
          definition = (PropertyAttributeDefinition)implClass.newInstance();
        }
        catch(final Exception e)
        {
          // Any failure (class not found, no usable constructor, wrong type) ends up as this one
          // PersistenceException, with the cause kept.
          throw new PersistenceException("Unable to load custom enumeration type.", e);
        }
      }
      else
        definition  = new EnumeratedAttributeDefinitionImpl();
    }
    else
    {
      /* 
       * if the value type is ENUM then instantiate the correct class, but focus on 
       * other value types as needed...
       */
      switch(valueType)
      {
      // Only the Enum value type needs extra columns: the name and entity data type key are read
      // from the same row and passed to the constructor.
      case Enum:
        final String name  = (String)nameMap.unmarshall(null, rst, strTableAlias);
        final String dataTypeKey  = (String)dataTypeMap.unmarshall(null, rst, strTableAlias);
        definition  = new EnumAttributeDefinition(name, dataTypeKey);
        break;
      default:
        // Every other value type returns a plain BasePropertyDefinition directly, without going
        // through the definition variable.
        return new BasePropertyDefinition();
      }
    }
    return definition;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.impl.mapping.ReflectionObjectMap#getMappingList()
   */
  public List<Mapping> getMappingList ()
  {
    // Delegates unchanged to the superclass.
    return super.getMappingList();
  }

  /**
   * @param objectClass the class of the mapped objects
   * @param strTableName the name of the mapped table
   */
  public AttributeDefinitionDbBbObjectMap (final Class<?> objectClass,
                                           final String strTableName)
  { 
      // MAP is built through this constructor with BasePropertyDefinition as the class and
      // "attribute_definition" as the table.
      super (objectClass, strTableName);
  }
}
