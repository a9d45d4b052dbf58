package blackboard.util;

/**
 * Hands a component the {@link ILogger} it writes to; set on the component's configuration.
 */
public interface ILoggerFactory
{
}
