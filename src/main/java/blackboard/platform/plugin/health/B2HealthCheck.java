/*
 * Extension point for building block health checks. Implementations register under EXTENSION_POINT
 * and are gathered by Factory, each offering a fast and a slow check.
 */
package blackboard.platform.plugin.health;

import blackboard.base.IMultiFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.extension.util.ExtensionIFactory;

@PublicAPI(visibility=Visibility.Private)
public interface B2HealthCheck
{
  String EXTENSION_POINT_MODULE = "blackboard.platform";
  String EXTENSION_POINT = "blackboard.platform.b2HealthCheck";

  IMultiFactory<B2HealthCheck> Factory = ExtensionIFactory.getMultiFactory(B2HealthCheck.class, EXTENSION_POINT, false);

  /**
   * Tells whether this check applies to the building block identified by the vendor id and handle.
   */
  boolean supports(String vendorId, String handle);

  B2Health fastHealthCheck();

  B2Health slowHealthCheck();
}
