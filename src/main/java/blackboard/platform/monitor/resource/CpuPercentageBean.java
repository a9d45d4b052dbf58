/*
 * Holds one CPU time breakdown as five doubles: system, user, idle, wait and nice. Each has a
 * plain getter and setter and reads 0.0 until set; ResourceMonitorServiceImpl fills all five from
 * one sample.
 */
package blackboard.platform.monitor.resource;

/**
 * A class that represents the percentage of the overall cpu time per category.
 */
public class CpuPercentageBean
{
  /**
   * The default constructor
   */
  public CpuPercentageBean()
  {
  }
  
  public double getSysTime()
  {
    return _sysTime;
  }
  
  public void setSysTime(double sysTime)
  {
    _sysTime = sysTime;
  }
  
  public double getUserTime()
  {
    return _userTime;
  }
  
  public void setUserTime(double userTime)
  {
    _userTime = userTime;
  }
  
  public double getIdleTime()
  {
    return _idleTime;
  }
  
  public void setIdleTime(double idleTime)
  {
    _idleTime = idleTime;
  }
  
  public double getWaitTime()
  {
    return _waitTime;
  }
  
  public void setWaitTime(double waitTime)
  {
    _waitTime = waitTime;
  }
  
  public double getNiceTime()
  {
    return _niceTime;
  }
  
  public void setNiceTime(double niceTime)
  {
    _niceTime = niceTime;
  }
  
  /**
   * Values are kept exactly as given; no range check or normalization happens here.
   */
  private double _sysTime;
  private double _userTime;
  private double _idleTime;
  private double _waitTime;
  private double _niceTime;
}
