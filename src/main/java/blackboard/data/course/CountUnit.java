package blackboard.data.course;

/**
 * A count kept for one object (for example the number of posts of a user).
 *
 * @param <T> the type of the object counted for
 */
public class CountUnit<T>
{
  private T _data;
  /**
   * Starts at 0, with the data null, until the setters are called.
   */
  private long _count;

  public T getData()
  {
    return _data;
  }

  public void setData(T data)
  {
    _data = data;
  }

  public long getCount()
  {
    return _count;
  }

  public void setCount(long count)
  {
    _count = count;
  }
}
