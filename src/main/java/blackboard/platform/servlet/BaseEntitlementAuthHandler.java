/*
 * Grants access only when the current user holds the entitlement a subclass names, and never
 * treats a request URI as public.
 */
package blackboard.platform.servlet;

import blackboard.platform.security.SecurityUtil;

public abstract class BaseEntitlementAuthHandler implements PublicAuthHandler
{
  public abstract String getEntitlement();

  @Override
  public boolean isAuthorized()
  {
    return SecurityUtil.userHasEntitlement(getEntitlement());
  }

  @Override
  public boolean isPublic(String requestUri)
  {
    return false;
  }
}
