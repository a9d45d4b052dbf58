/*
 * Adds a property's storage to the attribute contract: its table, one or more columns, value type,
 * enumerated type, and created and modified timestamps, with an id from Identifiable. getValue and
 * setValue read and write the property on a data object, and validate checks the definition.
 */
package blackboard.persist.metadata;

import blackboard.data.Identifiable;
import blackboard.persist.metadata.impl.EnumeratedAttributeType;

import java.util.Calendar;

/**
 * An attribute stored in a column of the entity's table.
 */
public interface PropertyAttributeDefinition extends AttributeDefinition, Identifiable
{
  /**
   * The kind of value the attribute holds; it decides the column type and the mapping.
   */
  public enum ValueType
  {
    /**
     * AttributeDefinitionUtil.convertValue parses text only for Integer, Long, Float, Boolean and
     * FormattedText. Every other type, including the date, time and id types, gets the raw text
     * back.
     */
    Boolean, Date, DateTime, Time, Enum, Float, Integer, Long, FormattedText, Id, LoadableCourseId, LoadableUserId,
    TinyString, ShortString, MediumString, LongString, UnlimitedString, UniqueId
  }

  public String getTableName();

  public void setTableName(String tableName);

  public String getColumnName();

  public void setColumnName(String columnName);

  public String[] getColumnNames();

  public void setColumnNames(String[] columnNames);

  public ValueType getValueType();

  public void setValueType(ValueType valueType);

  public boolean isIdValueType();

  public void setDefinitionType(DefinitionType definitionType);

  public EnumeratedAttributeType getEnumeratedAttributeType();

  public void setEnumeratedAttributeType(EnumeratedAttributeType enumeratedAttributeType);

  public Object getValue(Object dataObject);

  public void setValue(Object dataObject, Object value);

  public Calendar getCreatedDate();

  public void setCreatedDate(Calendar createdDate);

  public Calendar getModifiedDate();

  public void setModifiedDate(Calendar modifiedDate);

  public void validate();
}
