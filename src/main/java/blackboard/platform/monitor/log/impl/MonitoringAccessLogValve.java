package blackboard.platform.monitor.log.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.event.AccessLogEvent;
import blackboard.platform.log.event.LogEventListenerFactory;

import java.io.PrintWriter;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.AccessLogValve;

public class MonitoringAccessLogValve
extends AccessLogValve
{
  /**
   * Null until first use; the property is read once and cached for the valve's lifetime.
   */
  private Boolean _useCloudLogging = null;

  @Override
  protected synchronized void open()
  {
    super.open();
    // The parent may leave writer null; only an opened writer is wrapped, so each line also
    // reaches an "access" monitor.
    if(writer != null)
      writer = new PrintWriter(new MonitoringWriter("access", "access", writer));
  }

  @Override
  public void log(Request request, Response response, long time)
  {
    // Falls back to the normal access log when cloud logging is off or the event was not taken.
    if(!useCloudLogging() || !fireLogEvent(request, response, time))
      super.log(request, response, time);
  }

  /**
   * Returns whether or not cloud logging is enabled
   *
   * @return <code>true</code> if cloud logging is enabled, <code>false</code> if it is not
   */
  private boolean useCloudLogging()
  {
    if(_useCloudLogging == null)
      _useCloudLogging = Boolean.valueOf(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cloud.logging.enabled"));

    return _useCloudLogging;
  }

  /**
   * Builds an {@link AccessLogEvent} from the passed in req/rsp and fires it to the logging infrastructure.
   *
   * @return <code>true</code> if the passed in request/response should not be logged to access.log
   */
  private boolean fireLogEvent(Request request, Response response, long time)
  {
    AccessLogEvent evt = AccessLogEvent.buildEvent(request, response, time);
    // A null event counts as not handled, so the request is still written to access.log.
    if(evt != null) return LogEventListenerFactory.fireEvent(evt);
    return false;
  }

  public boolean getRequestAttributesEnabled()
  {
    return true;
  }
}
