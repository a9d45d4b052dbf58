/*
 * An unchecked denial, since it extends SecurityException, that records the UID of the lacking
 * entitlement alongside the message.
 */
package blackboard.platform.security;

/**
 * Thrown when the current user lacks an entitlement.
 */
public class AccessException extends SecurityException
{
  private static final long serialVersionUID = 1L;

  private final String _entitlementUid;

  public AccessException(String message, String entitlementUid)
  {
    super(message);
    // Stored as given, including null; nothing here checks it.
    _entitlementUid = entitlementUid;
  }

  public String getEntitlementUid()
  {
    return _entitlementUid;
  }
}
