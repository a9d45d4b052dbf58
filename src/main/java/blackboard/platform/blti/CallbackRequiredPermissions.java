package blackboard.platform.blti;

import java.util.List;

/**
 * Extension (point blackboard.platform.bltiCallbackRequiredPermissions) naming the permissions that
 * LTI tool callbacks need.
 */
public interface CallbackRequiredPermissions
{
  /**
   * An empty list adds no required permissions.
   */
  List<CallbackPermission> getRequiredPermissions();
}
