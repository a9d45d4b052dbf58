package blackboard.persist.metadata;

import blackboard.persist.Id;

import java.util.Set;

/**
 * A property attribute whose value is one of a fixed set of {@link EnumeratedValue}s.
 */
public interface EnumeratedAttributeDefinition extends PropertyAttributeDefinition
{
  /**
   * One allowed value of an enumerated attribute.
   */
  public interface EnumeratedValue
  {
    public String getLabel();

    public Object getEnumValue();

    public String getExternalString();

    public boolean isAvailable();
  }

  /**
   * The allowed values, returned as a Set with no order implied by the type.
   */
  public Set<EnumeratedValue> getEnumeratedValues();

  public EnumeratedValue fromExternalString(String externalString);

  /**
   * Finds the allowed value that matches a Java value held on a data object.
   */
  public EnumeratedValue fromEnumValue(Object enumValue);

  public EnumeratedValue fromEnumId(Id customEnumId);

  public void setEnumeratedValue(Object target, EnumeratedValue value);

  public EnumeratedValue getEnumeratedValue(Object dataObject);
}
