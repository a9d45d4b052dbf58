package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.util.PropertiesReader;

/**
 * Persists the entries that a {@link QueuedLogger} queues; the logger's definition names the sink
 * class (<code>sinkClass</code>).
 */
public interface LogSink
{
  /**
   * Gives the sink its owning logger, the properties of that logger's definition, and the
   * configuration service.
   */
  void initLogSink( QueuedLogger logger, PropertiesReader logDefProps, ConfigurationService configService )
      throws InitializationException;

  void initialize() throws InitializationException;

  void start();

  void flush();

  void stop();
}
