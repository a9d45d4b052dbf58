package blackboard.platform.ws;

import java.util.Arrays;

/**
 * Provides Information about the method annotated by @AuthenticatedMethod
 * 
 *
 */
public class OperationIdentifier
{
  /** The name of the method */
  public String name;

  /** whether the method requires authentication */
  public boolean requiresAuthentication;

  /** the entitlements required by the method */
  public String[] requiredEntitlements;

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("OperationIdentifier [");
    sb.append("name=").append(name);
    // Arrays.toString prints the entitlements element by element, or "null" when the array is
    // unset.
    sb.append(", requiredEntitlements=").append(Arrays.toString(requiredEntitlements));
    sb.append(", requiresAuthentication=").append(requiresAuthentication);
    sb.append("]");
    return sb.toString();
  }
}
