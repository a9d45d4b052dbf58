/*
 * Reads the free-memory panic threshold from configuration in serviceInit. In serviceStartup it
 * hands that threshold to the shared PanicRoom thread and starts the thread if it is not alive.
 */
package blackboard.util.memory;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;

public class PanicRoomServiceImpl implements PanicRoomService
{
  private long _panicSize = PanicRoom.DEFAULT_PANIC_SIZE;

  public Class<?> getServiceInterface()
  {
    return PanicRoomService.class;
  }

  public void serviceInit(ConfigurationService config)
    throws InitializationException, BbServiceException
  {
    // A non-numeric property makes Long.valueOf throw NumberFormatException. When the property is
    // absent, the default of 129 MiB is used.
    _panicSize = Long.valueOf(config.getBbProperty(
        "blackboard.service.panicroom.param.minfree",
        Long.toString(PanicRoom.DEFAULT_PANIC_SIZE)));
  }

  public void serviceStartup() throws BbServiceException
  {
    PanicRoom panicRoom = PanicRoom.getInstance();

    if (!panicRoom.isAlive())
    {
      panicRoom.setPanicSize(_panicSize);
      panicRoom.start();
    }
  }


}
