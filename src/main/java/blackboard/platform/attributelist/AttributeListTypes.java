package blackboard.platform.attributelist;

/**
 * Kinds used by attribute lists (configurable column lists).
 */
public final class AttributeListTypes
{
  /**
   * Only holds nested enums; never instantiated.
   */
  private AttributeListTypes()
  {
  }

  /**
   * Whether a list's columns were customized by the user.
   */
  public enum ColumnType
  {
    /**
     * The only column type declared.
     */
    Customized
  }

  /**
   * How a column is locked in place in its list.
   */
  public enum LockType
  {
  }
}
