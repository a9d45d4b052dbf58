package blackboard.data;

import blackboard.util.StringUtil;

/**
 * An interface guaranteeing implementers have a Universally Unique Identifier (UUID).
 *
 */
public interface UniversallyIdentifiable extends Identifiable
{
  /**
   * A value guaranteed to be unique in all instances of the implementer.
   * @return <code>String</code> containing the UUID
   */
  String getUuid();

  /**
   * Retrieves the raw (un-encoded) UUID value.
   * @return the raw UUID value in an unencoded state
   */
  String getRawUuid();

  /**
   * Setting the raw form is expected, as hasUuid() checks the raw value.
   */
  void setUuid(String uuid);

  default boolean hasUuid()
  {
    // True only when the raw value is neither null nor empty.
    return StringUtil.notEmpty(getRawUuid());
  }
}
