/*
 * Marker interface combining core and singleton platform service types, with no methods.
 */
package blackboard.util.memory;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;

public interface PanicRoomService
    extends CorePlatformService, SingletonService
{
}
