package blackboard.platform.ws;

/**
 * Control of a deployed web service by the SOAP engine that hosts it; set on its
 * {@link PerService}.
 */
public interface AxisControlInterface
{
}
