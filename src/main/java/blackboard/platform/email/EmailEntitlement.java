package blackboard.platform.email;

/**
 * Entitlements that govern sending email.
 */
public enum EmailEntitlement
{
  /**
   * Send email to all users of a course.
   */
  EXECUTE_EMAIL_ALL_USERS( "course.email.all_users.EXECUTE" );

  private final String _entitlementUid;

  private EmailEntitlement( String entitlementUid )
  {
    _entitlementUid = entitlementUid;
  }

  /**
   * The uid given to the constant, e.g. course.email.all_users.EXECUTE for
   * EXECUTE_EMAIL_ALL_USERS.
   */
  public String getEntitlementUid()
  {
    return _entitlementUid;
  }
}
