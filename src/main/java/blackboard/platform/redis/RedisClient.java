/*
 * Mutable holder for one client connection's details, as returned in the list from
 * RedisService.getClients. Each field has a getter and setter that store and return the value with
 * no checks or conversions.
 */
package blackboard.platform.redis;

/**
 * With no constructor, every long field starts at 0 and every String field at null until its
 * setter is called, so a reader cannot tell an unset value from a real zero.
 */
public class RedisClient
{

  /**
   * Stored as a single string, not split into host and port.
   */
  private String _address;
  private long _fileDescriptor;
  private long _age;
  private long _idle;
  /**
   * Kept as the raw string, not parsed into separate flags.
   */
  private String _flag;
  private long _db;
  private long _subscription;
  private long _matchingSubscription;
  private long _multi;
  /**
   * Each counter and size is a long; nothing here limits its range or keeps the related fields
   * consistent with each other.
   */
  private long _queryBuffer;
  private long _queryBufferFree;
  private long _outputBufferLength;
  private long _outputListLength;
  private long _outputMemory;
  /**
   * Kept as the raw string, like the flag and command fields.
   */
  private String _events;
  private String _cmd;

  public String getAddress()
  {
    return _address;
  }

  public void setAddress(String address)
  {
    this._address = address;
  }

  public long getFileDescriptor()
  {
    return _fileDescriptor;
  }

  public void setFileDescriptor(long fileDescriptor)
  {
    this._fileDescriptor = fileDescriptor;
  }

  public long getAge()
  {
    return _age;
  }

  public void setAge(long age)
  {
    this._age = age;
  }

  public long getIdle()
  {
    return _idle;
  }

  public void setIdle(long idle)
  {
    this._idle = idle;
  }

  public String getFlag()
  {
    return _flag;
  }

  public void setFlag(String flag)
  {
    this._flag = flag;
  }

  public long getDb()
  {
    return _db;
  }

  public void setDb(long db)
  {
    this._db = db;
  }

  public long getSubscription()
  {
    return _subscription;
  }

  public void setSubscription(long subscription)
  {
    this._subscription = subscription;
  }

  public long getMatchingSubscription()
  {
    return _matchingSubscription;
  }

  public void setMatchingSubscription(long matchingSubscription)
  {
    this._matchingSubscription = matchingSubscription;
  }

  public long getMulti()
  {
    return _multi;
  }

  public void setMulti(long multi)
  {
    this._multi = multi;
  }

  public long getQueryBuffer()
  {
    return _queryBuffer;
  }

  public void setQueryBuffer(long queryBuffer)
  {
    this._queryBuffer = queryBuffer;
  }

  public long getQueryBufferFree()
  {
    return _queryBufferFree;
  }

  public void setQueryBufferFree(long queryBufferFree)
  {
    this._queryBufferFree = queryBufferFree;
  }

  public long getOutputBufferLength()
  {
    return _outputBufferLength;
  }

  public void setOutputBufferLength(long outputBufferLength)
  {
    this._outputBufferLength = outputBufferLength;
  }

  public long getOutputListLength()
  {
    return _outputListLength;
  }

  public void setOutputListLength(long outputListLength)
  {
    this._outputListLength = outputListLength;
  }

  public long getOutputMemory()
  {
    return _outputMemory;
  }

  public void setOutputMemory(long outputMemory)
  {
    this._outputMemory = outputMemory;
  }

  public String getEvents()
  {
    return _events;
  }

  public void setEvents(String events)
  {
    this._events = events;
  }

  public String getCmd()
  {
    return _cmd;
  }

  public void setCmd(String cmd)
  {
    this._cmd = cmd;
  }
}
