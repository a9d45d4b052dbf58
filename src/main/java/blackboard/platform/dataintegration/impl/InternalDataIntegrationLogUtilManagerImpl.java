/*
 * Resolves which Log data integrations write to, and keeps one AggregatingLogger per integration
 * id. The override log is volatile and read on each lookup, so setting or clearing it on one
 * thread takes effect for the next lookup on any thread. Aggregators sit in a concurrent map from
 * startAggregating until finishAggregating or removeLogger removes them.
 */
package blackboard.platform.dataintegration.impl;

import blackboard.base.InitializationException;
import blackboard.persist.Id;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.platform.dataintegration.log.AggregatingLogger;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.impl.LogSink;
import blackboard.platform.log.impl.QueuedLogger;
import blackboard.util.PropertiesReader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data integrations log to the platform's log unless an override log is set; the messages of a
 * run are collected per integration between startAggregating and finishAggregating.
 */
public class InternalDataIntegrationLogUtilManagerImpl implements InternalDataIntegrationLogUtilManager
{
  private volatile Log _overrideLog;
  private final Map<Id, AggregatingLogger> _aggregators = new ConcurrentHashMap<Id, AggregatingLogger>();

  @Override
  public Log getInstanceByDataIntegration(DataIntegration integration)
  {
    // The integration argument is ignored: every integration gets the same log as
    // getSystemInstance.
    return getSystemInstance();
  }

  @Override
  public Log getSystemInstance()
  {
    // The field is read once into a local, so a concurrent setOverrideLog(null) between the check
    // and the return cannot make this return null.
    Log log = _overrideLog;
    return log != null ? log : LogServiceFactory.getInstance();
  }

  @Override
  public void setOverrideLog(Log log)
  {
    _overrideLog = log;
  }

  @Override
  public void setOverrideLogSink(LogSink logSink)
  {
    try
    {
      // Replaces any override set through setOverrideLog with a QueuedLogger named dataintegration
      // that writes to the given sink.
      _overrideLog = new QueuedLogger("dataintegration", logSink, new PropertiesReader(),
                                      ConfigurationServiceFactory.getInstance(), null);
    }
    catch (InitializationException e)
    {
      // When the logger cannot be built, the assignment never runs and the previous override stays
      // in place.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void startAggregating(DataIntegration di)
  {
    // A second call for the same id discards the messages collected so far and starts an empty
    // logger.
    _aggregators.put(di.getId(), new AggregatingLogger());
  }

  @Override
  public String finishAggregating(DataIntegration di)
  {
    return finishAggregating(di, true);
  }

  /** The messages are kept in the order they came, so both forms give the same text. */
  @Override
  public String finishAggregating(DataIntegration di, boolean recordChronologically)
  {
    // Removing the logger ends the aggregation. A second call, or a call with no start, returns an
    // empty string.
    AggregatingLogger logger = _aggregators.remove(di.getId());
    return logger == null ? "" : logger.getMessages();
  }

  @Override
  public AggregatingLogger getAggregatingLogger(DataIntegration di)
  {
    // Returns null when no aggregation is running for this integration.
    return _aggregators.get(di.getId());
  }

  @Override
  public void removeLogger(Id integrationId)
  {
    _aggregators.remove(integrationId);
  }
}
