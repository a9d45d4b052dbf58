/*
 * Builds column mappings from property attribute definitions and adds each one to a given object
 * map. buildMapping walks the definition set, and createMapping chooses a mapping class for each
 * definition. Enumerated implementations and ID-valued definitions are handled first, then the
 * rest by value type, with special cases for created and modified dates and the modifying user.
 * Java enum and ID cases use bean introspection and the attribute definition manager to find enum
 * constants and referenced types.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.metadata.EnumeratedAttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.ReferenceAttribute;
import blackboard.persist.metadata.impl.EnumeratedAttributeDefinitionImpl;
import blackboard.persist.metadata.impl.EnumeratedAttributeValueMapping;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Set;

public class AttributeDefinitionMappingStrategy implements MappingStrategy<DbObjectMap>
{
  private final Set<PropertyAttributeDefinition> _definitions;
  
  public AttributeDefinitionMappingStrategy(DataType dataType)
  {
    // Loads the property definitions registered for the data type from the attribute definition
    // manager.
    this(AttributeDefinitionManagerFactory.getInstance().getPropertyDefinitions(dataType));
  }
  
  public AttributeDefinitionMappingStrategy(Set<PropertyAttributeDefinition> definitions)
  {
    _definitions = definitions;
  }
  
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // Mappings are added in the set's iteration order, and the same map instance that is passed in
    // is filled and returned.
    for(PropertyAttributeDefinition def : _definitions)
    {
      addMapping(def, map);
    }
    return map;
  }
  
  protected void addMapping(PropertyAttributeDefinition attributeDefinition, DbObjectMap map)
  {
    map.addMapping(createMapping(attributeDefinition));
  }
  
  protected Mapping createMapping(PropertyAttributeDefinition attributeDefinition)
  {
    Mapping mapping = null;
    // Writable definitions get INPUT and the rest get NONE; most branches below pass this value as
    // both insert and update use.
    Use use = attributeDefinition.isWritable() ? Use.INPUT : Use.NONE;
    // Both checks guard the cast and the enumerated mapping below. An enumerated definition of
    // another class falls through to the ID or value-type branches instead.
    if(attributeDefinition.isEnumerated() && attributeDefinition instanceof EnumeratedAttributeDefinitionImpl)
    {
      EnumeratedAttributeDefinition enumDefinition = (EnumeratedAttributeDefinition) attributeDefinition;
      mapping = new EnumeratedAttributeValueMapping(enumDefinition,use,use);
    }else if (attributeDefinition.isIdValueType())
    {
      mapping = getIdMapping(attributeDefinition);
    }
    else
    {
      switch(attributeDefinition.getValueType())
      {
        case UniqueId:
          // Unique IDs take the insert use but always NONE for update, whatever their writability.
          mapping=new StringMapping(attributeDefinition.getName(),attributeDefinition.getColumnName(),use,Use.NONE,false,true);
          break;
        case ShortString:
        case MediumString:
        case LongString:
          mapping = new StringMapping(attributeDefinition.getName(),attributeDefinition.getColumnName(),use,use,false,true);
          break;
        case UnlimitedString:
          mapping = new ClobMapping(attributeDefinition.getName(),attributeDefinition.getColumnName(),use,use,false,true);
          break;
        case FormattedText:
          // Formatted text spans two columns, so getColumnNames must return at least two entries
          // or the indexing below throws.
          String[] columns = attributeDefinition.getColumnNames();
          mapping = new FormattedTextClobMapping(attributeDefinition.getName(),columns[0],columns[1],use,use,false,true);
          break;
        case Integer:
          mapping = new IntegerMapping(attributeDefinition.getName(),attributeDefinition.getColumnName(),use,use,false);
          break;
        case Long:
          mapping = new LongMapping(attributeDefinition.getName(),attributeDefinition.getColumnName(),use,use,false);
          break;
        case Float:
          mapping = new FloatMapping(attributeDefinition.getName(),attributeDefinition.getColumnName(),use,use,false);
          break;
        case Date:
        case Time:
          mapping = new CalendarMapping(attributeDefinition.getName(),attributeDefinition.getColumnName(),use,use,false);
          break;
        case DateTime:
          // The property names createdDate and modifiedDate get dedicated mappings built only from
          // the column name, ignoring writability; any other DateTime uses a plain
          // CalendarMapping.
          if(attributeDefinition.getName().equals("createdDate"))
          {
            mapping = new DateCreatedMapping(attributeDefinition.getColumnName());
          }
          else if(attributeDefinition.getName().equals("modifiedDate"))
          {
            mapping = new DateModifiedMapping(attributeDefinition.getColumnName());
          }
          else
          {
            mapping = new CalendarMapping(attributeDefinition.getName(),attributeDefinition.getColumnName(),use,use,false);
          }
          break;
        case Boolean:
          mapping = new BooleanMapping(attributeDefinition.getName(),attributeDefinition.getColumnName(),use,use,false);
          break;
        case Enum:
          mapping = getJavaEnumMapping(attributeDefinition);
          break;
        default:
          // A value type without a case here fails immediately instead of returning a null
          // mapping.
          throw new IllegalStateException("Mapping does not exist for value type: " + attributeDefinition.getValueType());
      }
    }
    return mapping;
  }
  
  private Mapping getJavaEnumMapping(PropertyAttributeDefinition attributeDefinition)
  {
    BeanInfo beanInfo;
    try
    {
      Use use = attributeDefinition.isWritable() ? Use.INPUT : Use.NONE;
      Mapping mapping = null;
      // The enum class is not held by the definition, so it is found by introspecting the owning
      // entity class for a bean property of the same name.
      Class<?> entityClass = attributeDefinition.getEntityDataType().getTypeClass();
      beanInfo = Introspector.getBeanInfo(entityClass);
      PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
      for(PropertyDescriptor descriptor : descriptors)
      {
        if(descriptor.getName().equals(attributeDefinition.getName()))
        {
          Class<?> enumClass = descriptor.getPropertyType();
          Enum<?>[] e = (Enum<?>[]) enumClass.getEnumConstants();
          mapping = new JavaEnumMapping(attributeDefinition.getName(),attributeDefinition.getColumnName(),use,use,e);
          return mapping;
        }
      }
    }
    catch(IntrospectionException e)
    {
      throw new RuntimeException("Error loading enumeration values",e);
    }
    // Reached only when no bean property matches the definition name.
    throw new RuntimeException("Unable to find mapping for definition: " + attributeDefinition.getName());
  }
  
  private IdMapping getIdMapping(PropertyAttributeDefinition definition)
  {
    // modifyingUserId gets a dedicated mapping from its column name alone, before any reference
    // lookup.
    if(definition.getName().equals("modifyingUserId"))
    {
      return new ModifyingUserIdMapping(definition.getColumnName());
    }
    
    DataType dataType = definition.getEntityDataType();
    boolean isPk = true;
    Use use = definition.isWritable() ? Use.INPUT : Use.NONE;
    
    List<ReferenceAttribute> refAtts = AttributeDefinitionManagerFactory.getInstance().getReferenceAttributes(definition.getEntityDataType());
    for(ReferenceAttribute reference : refAtts)
    {
      // A reference attribute with the same name marks the ID as a foreign reference, typed by the
      // referenced type and not a primary key; only the first match counts.
      if(reference.name().equals(definition.getName()))
      {
        dataType = new DataType(reference.type());
        isPk = false; 
        break;
      }
    }
    // Update use is NONE for primary keys and follows writability otherwise. For example, a
    // writable reference ID gets INPUT for both uses, while a writable own ID gets INPUT then
    // NONE.
    return new IdMapping(definition.getName(), dataType, definition.getColumnName(), use, isPk ? Use.NONE : use, isPk);
  }
}
