package blackboard.data;

import blackboard.persist.impl.mapping.EnumValueMapping;

/*
 * Enumerated type containing easy-to-understand representations for
 * the possible Row Status Values.
 */
@EnumValueMapping(values= { "0", "1", "2", "3", "4" }, integer=true)

public enum RowStatus
{
  /**
   * The row is currently available.
   */
  Enabled("0"),

  /**
   * This row has been marked for deletion, but the deletion has not been processed.
   */
  SoftDelete("1"),

  /**
   * This row has been manually disabled by some user.
   */
  Disabled("2"),

  /**
   * Deletion of this entity is pending a cascade delete.
   */
  DeletePending("3"),

  /**
   * Copying of this entity is pending.
   */
  CopyPending("4");

  private final String value;

  /**
   * Get the <code>RowStatus</code> from the external String representation.
   * Maps to the appropriate external String representation, and returns as a <code>RowStatus</code>.
   * The status values inflate -- inbound alien status values aren't recognizable will map to the status 0 (Enabled).
   * @param val the external String representation of the <code>RowStatus</code>
   * @return the RowStatus
   */
  public static RowStatus fromExternalString(String val)
  {
    // Any value other than "1" to "4", including null, empty or unknown text, is read as Enabled.
    if("1".equals(val))
    {
      return SoftDelete;
    }

    if("2".equals(val))
    {
      return Disabled;
    }

    if("3".equals(val))
    {
      return DeletePending;
    }

    if("4".equals(val))
    {
      return CopyPending;
    }

    return Enabled;
  }

  private RowStatus(String value)
  {
    this.value = value;
  }

  /**
   * Returns the value associated with this row status
   *
   * @return  Returns the value associated with this row status
   */
  public String getValue()
  {
    return value;
  }
}
