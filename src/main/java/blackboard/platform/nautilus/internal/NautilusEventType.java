package blackboard.platform.nautilus.internal;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Value object pairing a source type with an event type.
 *
 */
public final class NautilusEventType
{
  private static final String DELIMITER = "::";
  private String _sourceType;
  private String _eventType;

  /**
   * constructor
   *
   * @param sourceType
   * @param eventType
   */
  public NautilusEventType(String sourceType, String eventType)
  {
    _sourceType = sourceType;
    _eventType = eventType;
  }

  /**
   * getSourceType
   *
   * @return
   */
  public String getSourceType()
  {
    return _sourceType;
  }

  /**
   * setSourceType
   *
   * @param sourceType
   */
  public void setSourceType(String sourceType)
  {
    this._sourceType = sourceType;
  }

  /**
   * getEventType
   *
   * @return
   */
  public String getEventType()
  {
    return _eventType;
  }

  /**
   * setEventType
   *
   * @param eventType
   */
  public void setEventType(String eventType)
  {
    this._eventType = eventType;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return _sourceType + DELIMITER + _eventType;
  }

  @Override
  public int hashCode()
  {
    return new HashCodeBuilder().append(_sourceType).append(_eventType).toHashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof NautilusEventType))
    {
      return false;
    }

    NautilusEventType other = (NautilusEventType) obj;

    return new EqualsBuilder().append(_sourceType, other._sourceType).append(_eventType, other._eventType).isEquals();
  }

  /**
   * Take string in format of "<sourceType>::<eventType>" and turn it into a {@code NautilusEventType}
   *
   * @param eventStr
   * @return
   */
  public static NautilusEventType fromString(String eventStr)
  {
    String[] substrs = eventStr.split(DELIMITER);

    if (substrs != null && (substrs.length == 2))
    {
      return new NautilusEventType(substrs[0], substrs[1]);
    }

    throw new IllegalArgumentException("Invalid event type string: " + eventStr);
  }
}
