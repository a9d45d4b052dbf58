/*
 * Mutable holder for one Redis slow-log entry, as returned by RedisService.getSlowlog. Fields read
 * 0 or null until set.
 */
package blackboard.platform.redis;

import java.util.List;

public class Slowlog
{

  private long _id;
  private long _timeStamp;
  private long _executionTime;
  /**
   * Holds the caller's list as given; getArgs returns that same list object.
   */
  private List<String> _args;

  public long getId()
  {
    return _id;
  }

  public void setId(long id)
  {
    this._id = id;
  }

  public long getTimeStamp()
  {
    return _timeStamp;
  }

  public void setTimeStamp(long timeStamp)
  {
    this._timeStamp = timeStamp;
  }

  public long getExecutionTime()
  {
    return _executionTime;
  }

  public void setExecutionTime(long executionTime)
  {
    this._executionTime = executionTime;
  }

  public List<String> getArgs()
  {
    return _args;
  }

  public void setArgs(List<String> args)
  {
    this._args = args;
  }
}
