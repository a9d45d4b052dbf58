/*
 * Extension contract registered under POINT, declaring canHandle and migrate, both taking a
 * simulate flag.
 */
package blackboard.platform.authentication.impl;

public interface AuthenticationMigrationHook
{
  public static String POINT = "blackboard.platform.authMigrationHook";

  boolean canHandle(boolean simulate, String username);

  void migrate(boolean simulate) throws Exception;
}
