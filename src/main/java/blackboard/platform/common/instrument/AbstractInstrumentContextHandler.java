package blackboard.platform.common.instrument;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextHandler;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.deployment.DeployableInstrument;

/**
 * Base of the context handlers of instruments (surveys, deployments...): the instrument a request
 * works on is kept in its context.
 */
public abstract class AbstractInstrumentContextHandler implements ContextHandler
{
  /**
   * The class name prefix keeps this attribute from clashing with other context attributes.
   */
  public static final String INSTRUMENT_ATTRIBUTE = AbstractInstrumentContextHandler.class.getName() + ".instrument";

  /**
   * @return the instrument of the current context, or null
   */
  public static DeployableInstrument getInstrumentFromContext()
  {
    // A value of another type stored under this attribute throws ClassCastException here.
    return (DeployableInstrument) ContextManagerFactory.getInstance().getContext().getAttribute( INSTRUMENT_ATTRIBUTE );
  }

  public static void setInstrument( Context ctx, DeployableInstrument instrument )
  {
    // When ctx is the current context, getInstrumentFromContext reads back the value set here.
    ctx.setAttribute( INSTRUMENT_ATTRIBUTE, instrument );
  }
}
