package blackboard.platform.config;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;

/**
 * An extension of the standard properties implmentation which
 * allows an object to be properties to be initialized with one
 * object and then protected from updates.
 * <p>
 * This class overrides the Properties.get(...) method of the Properties
 * object so that reads are served from an immutable snapshot of the values.
 *
 */
public class PropertiesEx extends Properties
{

  private static final long serialVersionUID = 6227296192471429712L;
  private Map<Object, Object> _immutableMap;
  private boolean _blockInit;

  public PropertiesEx(Properties source)
  {
    try
    {
      // Blocks per-put snapshot rebuilding during putAll; one snapshot is then built from the
      // source.
      this._blockInit = true;
      putAll(source);
      // ImmutableMap.copyOf rejects null keys and values, which a Properties object cannot hold
      // anyway.
      this._immutableMap = ImmutableMap.copyOf(source);
    }
    finally
    {
      this._blockInit = false;
    }
  }
  
  private void loadInternalMap()
  {
    // Skipped during bulk loads so the snapshot is rebuilt once at the end instead of on every
    // entry.
    if(this._blockInit)
      return;
    
    this._immutableMap = ImmutableMap.copyOf(this);
  }
  
  /* (non-Javadoc)
   * @see java.util.Hashtable#get(java.lang.Object)
   */
  @Override
  public Object get(Object key)
  {
    // Reads come from the snapshot, not the Hashtable, so they see only writes that refreshed it.
    return this._immutableMap.get(key);
  }

  /* (non-Javadoc)
   * @see java.util.Properties#getProperty(java.lang.String)
   */
  @Override
  public String getProperty(String key)
  {
    Object oval = get(key);
    String sval = (oval instanceof String) ? (String) oval : null;
    // Non-String values are treated as absent, matching the contract of Properties.getProperty.
    return ((sval == null) && (defaults != null)) ? defaults.getProperty(key) : sval;
  }
  
  /* (non-Javadoc)
   * @see java.util.Hashtable#put(java.lang.Object, java.lang.Object)
   */
  @Override
  public synchronized Object put(Object key, Object value)
  {
    Object obj = super.put(key, value);
    // Rebuilds the whole snapshot on each put, so every single put costs a copy of all entries.
    loadInternalMap();
    return obj;
  }

  /* (non-Javadoc)
   * @see java.util.Properties#load(java.io.Reader)
   */
  @Override
  public synchronized void load(Reader reader) throws IOException
  {
    try 
    {
      this._blockInit = true;
      super.load(reader);
    }
    finally
    {
      this._blockInit = false;
      // Rebuilt in finally so a partial load is still reflected in the snapshot.
      loadInternalMap();
    }
  }

  /* (non-Javadoc)
   * @see java.util.Properties#load(java.io.InputStream)
   */
  @Override
  public synchronized void load(InputStream inStream) throws IOException
  {
    try
    {
      this._blockInit = true;
      super.load(inStream);
    }
    finally
    {
      this._blockInit = false;
      loadInternalMap();
    }
  }

  /* (non-Javadoc)
   * @see java.util.Properties#loadFromXML(java.io.InputStream)
   */
  @Override
  public synchronized void loadFromXML(InputStream in) throws IOException, InvalidPropertiesFormatException
  {
    try
    {
      this._blockInit = true;
      super.loadFromXML(in);
    }
    finally
    {
      this._blockInit = false;
      loadInternalMap();
    }
  }
  
  
}
