package blackboard.platform.dataintegration.impl;

import blackboard.persist.Id;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.platform.dataintegration.log.AggregatingLogger;
import blackboard.platform.log.Log;
import blackboard.platform.log.impl.LogSink;

/**
 * Gives the logs of data integrations and collects the messages of integration runs.
 */
public interface InternalDataIntegrationLogUtilManager
{
  public Log getInstanceByDataIntegration(DataIntegration integration);

  public Log getSystemInstance();

  /** Sends all data integration logging to this log (null: back to the platform's log). */
  public void setOverrideLog(Log log);

  /** Sends all data integration logging to a log writing to this sink. */
  public void setOverrideLogSink(LogSink logSink);

  /**
   * Begins collecting the messages of a run of di.
   */
  public void startAggregating(DataIntegration di);

  /**
   * Ends collection for di and returns the collected messages.
   */
  public String finishAggregating(DataIntegration di);

  public String finishAggregating(DataIntegration di, boolean recordChronologically);

  public AggregatingLogger getAggregatingLogger(DataIntegration di);

  /**
   * Drops the collector by id without returning its messages.
   */
  public void removeLogger(Id integrationId);
}
