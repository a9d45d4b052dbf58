package blackboard.platform.intl.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.ResourceBundle;

public class BbPropertyResourceBundle extends ResourceBundle
{
  private final BbProperties _internalMap = new BbProperties();

  private boolean _loaded = false;

  /**
   *
   * Constructor.
   */
  public BbPropertyResourceBundle()
  {
    super();
  }

  /**
   *
   * Constructor.
   * @param stream InputStream for the bundle to load.
   * @throws IOException Thrown if there is an issue reading the bundle.
   */
  public BbPropertyResourceBundle(InputStream stream) throws IOException
  {
    addBundle(stream);
  }

  @Override
  public Object handleGetObject(String key)
  {
    Object obj = _internalMap.get(key);
    return obj;

  }

  /**
   * Adds a bundle to this bundle.
   *
   * @param stream InputStream for the bundle to add.
   * @throws IOException Thrown if there is an issue reading the bundle.
   */
  public void addBundle(InputStream stream) throws IOException
  {
    // Each call loads into the same map, so a later stream's value replaces an earlier one for the
    // same key.
    _internalMap.load(stream);
    // Set only after load returns; if reading throws, the flag keeps its previous value.
    _loaded = true;
  }

  /**
   * Returns this bundle's keys followed by the parent's keys that this bundle does not define.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Enumeration<String> getKeys()
  {
    Enumeration<String> result = null;
    Enumeration myKeys = _internalMap.keys();
    if(parent != null)
    {
      Enumeration<String> parentKeys = parent.getKeys();
      // Yields this bundle's keys first, then the parent's keys, skipping any the local map
      // already holds so no key appears twice.
      result = new Enumeration<String>()
      {
        @Override
        public boolean hasMoreElements()
        {
          // The first call primes temp by reading one element ahead; the returned (null) value is
          // thrown away.
          if(temp == null)
          {
            nextElement();
          }
          return temp != null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public String nextElement()
        {
          String returnVal = temp;
          if(myKeys.hasMoreElements())
            temp = (String)myKeys.nextElement();
          else
          {
            temp = null;
            // Skips parent keys that this bundle overrides, and stops with temp null once both
            // sources are used up.
            while(temp == null && parentKeys.hasMoreElements())
            {
              temp = parentKeys.nextElement();
              if(_internalMap.containsKey(temp))  temp = null;
            }
          }
          return returnVal;
        }

        // Holds the key read ahead; null means the enumeration is finished.
        String temp = null;
      };
    }
    else
    {
      result = myKeys;
    }
    return result;
  }

  /**
   * Gets the key from a value in this bundle
   *
   * @param value the value
   * @return the key, or the original value if not found
   */
  public String getKey(String value)
  {
    // Reverse lookup by value; a value with no key is returned unchanged, as the javadoc states.
    String key = _internalMap.getKey(value);
    if(key == null)
      return value;
    return key;
  }

  /**
   * @return the loaded
   */
  public boolean isLoaded()
  {
    return _loaded;
  }

  /**
   * Marks the bundle as loaded without reading any stream, so isLoaded reports true while the map
   * may be empty.
   */
  public void pretendToBeLoaded()
  {
    _loaded = true;
  }
}
