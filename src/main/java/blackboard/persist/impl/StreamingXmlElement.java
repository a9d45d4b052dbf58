package blackboard.persist.impl;

/**
 * A named XML element with a live flag.
 *
 */
public class StreamingXmlElement
{
  private String _name;
  private boolean _isLive;

  public StreamingXmlElement(String name)
  {
    _name = name;
    // New elements start live.
    _isLive = true;
  }

  public String getName()
  {
    return _name;
  }

  public boolean isLive()
  {
    return _isLive;
  }

  public void setLive(boolean isLive)
  {
    _isLive = isLive;
  }
}
