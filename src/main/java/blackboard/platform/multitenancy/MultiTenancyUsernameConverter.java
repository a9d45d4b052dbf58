/*
 * Two-way mapping between a username as stored internally and as shown externally, supplied as an
 * extension under EXTENSION_POINT.
 */
package blackboard.platform.multitenancy;

public abstract interface MultiTenancyUsernameConverter
{
  public static final String EXTENSION_POINT = "blackboard.platform.multiTenancyUsernameConverter";

  public abstract String getExternalRepresentation(String internalRepresentation);

  public abstract String getInternalRepresentation(String externalRepresentation);

  public abstract boolean isInternalRepresentation(String username);
}
