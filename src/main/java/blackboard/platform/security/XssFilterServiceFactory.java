/*
 * Hands out one XssFilterServiceImpl, created when the class loads and shared by every caller.
 */
package blackboard.platform.security;

import blackboard.platform.security.impl.XssFilterServiceImpl;

public class XssFilterServiceFactory
{
  private static final XssFilterService INSTANCE = new XssFilterServiceImpl();

  public static XssFilterService getInstance()
  {
    return INSTANCE;
  }
}
