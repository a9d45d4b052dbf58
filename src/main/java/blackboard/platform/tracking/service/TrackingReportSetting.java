/*
 * Mutable holder for two status strings, tracking and report, either of which may be null.
 * Equality and hashing both use the same two fields, so instances work as map keys as long as
 * neither field is changed while stored.
 */
package blackboard.platform.tracking.service;

import java.util.Objects;

public class TrackingReportSetting
{
  private String _trackingStatus;
  private String _reportStatus;

  public TrackingReportSetting()
  {
  }

  public String getReportStatus()
  {
    return _reportStatus;
  }

  public void setReportStatus(String status)
  {
    _reportStatus = status;
  }

  public String getTrackingStatus()
  {
    return _trackingStatus;
  }

  public void setTrackingStatus(String status)
  {
    _trackingStatus = status;
  }

  @Override
  public boolean equals(Object o)
  {
    // instanceof also accepts subclasses, so a subclass instance with matching statuses compares
    // equal.
    if (null != o && o instanceof TrackingReportSetting)
    {
      if (o == this)
        return true;

      TrackingReportSetting t = (TrackingReportSetting) o;

      return Objects.equals(t.getReportStatus(), this.getReportStatus())
          && Objects.equals(t.getTrackingStatus(), this.getTrackingStatus());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
    result = prime * result + ((_reportStatus == null) ? 0 : _reportStatus.hashCode());
    result = prime * result + ((_trackingStatus == null) ? 0 : _trackingStatus.hashCode());
    return result;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("reportStatus=").append(_reportStatus);
    sb.append("; trackingStatus=").append(_trackingStatus);
    return sb.toString();
  }
}
