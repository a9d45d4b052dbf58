/*
 * Exposes data integration logging as static calls: each method fetches the manager from
 * InternalDataIntegrationLogUtilManagerFactory.getInstance() on every call, passes its arguments
 * straight through and returns the manager's result unchanged. No state is kept here, so
 * overrides, aggregation and logger removal all live in that manager. startAggregating,
 * finishAggregating and getAggregatingLogger each take the DataIntegration whose aggregation they
 * start, finish or read.
 */
package blackboard.platform.dataintegration;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.dataintegration.impl.InternalDataIntegrationLogUtilManager;
import blackboard.platform.dataintegration.impl.InternalDataIntegrationLogUtilManagerFactory;
import blackboard.platform.dataintegration.log.AggregatingLogger;
import blackboard.platform.log.Log;
import blackboard.platform.log.impl.LogSink;

@PublicAPI
public class DataIntegrationLogFactory
{

  public static Log getInstanceByDataIntegration(DataIntegration integration)
  {
    InternalDataIntegrationLogUtilManager mgr =
        InternalDataIntegrationLogUtilManagerFactory.getInstance();
    return mgr.getInstanceByDataIntegration(integration);
  }

  public static Log getSystemInstance()
  {
    InternalDataIntegrationLogUtilManager mgr =
        InternalDataIntegrationLogUtilManagerFactory.getInstance();
    return mgr.getSystemInstance();
  }

  /**
   * Both override setters only hand the value to the manager; what the override replaces and how
   * long it lasts is decided there.
   */
  public static void setOverrideLog(Log log)
  {
    InternalDataIntegrationLogUtilManager mgr =
        InternalDataIntegrationLogUtilManagerFactory.getInstance();
    mgr.setOverrideLog(log);
  }

  public static void setOverrideLogSink(LogSink logSink)
  {
    InternalDataIntegrationLogUtilManager mgr =
        InternalDataIntegrationLogUtilManagerFactory.getInstance();
    mgr.setOverrideLogSink(logSink);
  }

  public static void startAggregating(DataIntegration di)
  {
    InternalDataIntegrationLogUtilManager mgr =
        InternalDataIntegrationLogUtilManagerFactory.getInstance();
    mgr.startAggregating(di);
  }

  public static String finishAggregating(DataIntegration di)
  {
    InternalDataIntegrationLogUtilManager mgr =
        InternalDataIntegrationLogUtilManagerFactory.getInstance();
    return mgr.finishAggregating(di);
  }

  /**
   * The flag is passed through as given; the one-argument overload leaves the ordering choice to
   * the manager.
   */
  public static String finishAggregating(DataIntegration di, boolean recordChronologically)
  {
    InternalDataIntegrationLogUtilManager mgr =
        InternalDataIntegrationLogUtilManagerFactory.getInstance();
    return mgr.finishAggregating(di, recordChronologically);
  }

  public static AggregatingLogger getAggregatingLogger(DataIntegration di)
  {
    InternalDataIntegrationLogUtilManager mgr =
        InternalDataIntegrationLogUtilManagerFactory.getInstance();
    return mgr.getAggregatingLogger(di);
  }

  /**
   * Takes the integration's Id rather than the object, unlike the other per-integration calls.
   */
  public static void removeLogger(Id integrationId)
  {
    InternalDataIntegrationLogUtilManager mgr =
        InternalDataIntegrationLogUtilManagerFactory.getInstance();
    mgr.removeLogger(integrationId);
  }
}
