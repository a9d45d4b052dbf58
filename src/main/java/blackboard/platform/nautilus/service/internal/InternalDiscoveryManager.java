package blackboard.platform.nautilus.service.internal;

import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.platform.nautilus.service.DiscoveryManager;

public interface InternalDiscoveryManager extends DiscoveryManager
{
  /**
   * Blitz process to create new notifications
   * @param blitzProps
   */
  public void processNotificationBlitz(NautilusBlitzConfig blitzProps) throws Exception;

  /**
   * Composition of the different blitz types.
   * 
   */
  public enum BlitzDataType
  {
    /**
     * These strings are the keys fromName matches against. Renaming one breaks any stored or
     * passed-in value that uses the old text.
     */
    CONTENT("content"),
    ENROLLMENT("enrollment"),
    CONTENT_AND_ENROLLMENT("content_and_enrollment");

    private final String _name;

    private BlitzDataType(String name)
    {
      this._name = name;
    }

    /**
     * Get name representing the enumerated types of blitz handling in string
     * format (user friendly)
     * 
     * @return String externalString
     */
    public String getName()
    {
      return _name;
    }

    /**
     * This method is a lookup on enumerated types using a string key, do not
     * change the string keys.
     * 
     * @param name lower case key to look up
     * @return Enumerated type that associates itself with the String key passed
     *         into the method, or null if none matches.
     */
    public static BlitzDataType fromName(final String name)
    {
      for (BlitzDataType t : BlitzDataType.values())
      {
        // The match is exact and case-sensitive. A null or unknown name falls through to null, so
        // callers must handle a null result.
        if (t.getName().equals(name))
        {
          return t;
        }
      }
      return null;
    }
  }
  
  /**
   * Submits the notification blitz task for later processing.
   * 
   * @param props
   * @throws Exception
   */
  public void initiateNotificationBlitz(NautilusBlitzConfig props) throws Exception;
}
