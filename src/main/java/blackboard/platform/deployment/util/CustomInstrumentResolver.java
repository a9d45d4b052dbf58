package blackboard.platform.deployment.util;

import blackboard.platform.deployment.DeployableInstrument;
import blackboard.util.resolver.ResolverComponent;

/**
 * Resolves the "custom" template variables of an instrument; an instrument that is itself a
 * ResolverComponent answers them, others leave them unresolved.
 */
public class CustomInstrumentResolver implements ResolverComponent
{
  private final DeployableInstrument _instrument;

  public CustomInstrumentResolver(DeployableInstrument instrument)
  {
    _instrument = instrument;
  }

  public String[] getKeys()
  {
    return new String[] { "custom" };
  }

  public String resolve(String method, String[] attributes)
  {
    // Checked on each call, not in the constructor. A null instrument fails this test and gives
    // null.
    if (_instrument instanceof ResolverComponent)
    {
      return ((ResolverComponent) _instrument).resolve(method, attributes);
    }
    return null;
  }
}
