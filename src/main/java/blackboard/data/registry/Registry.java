/*
 * Keeps registry entries in a Hashtable keyed by each entry's key. Adding an entry whose key is
 * already present replaces the earlier entry. getValue looks the key up through getEntry and
 * returns that entry's localized value, or null when no entry has the key.
 */
package blackboard.data.registry;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Registry implements Serializable
{
  private static final long serialVersionUID = -848611976159590387L;

  /**
   * The Map<String,RegistryEntry>. Keyed on the registry entry key.
   */
  private Map<String, RegistryEntry> _htEntries;

  public Registry()
  {
    _htEntries = new Hashtable();
  }

  /**
   * Sizes the table to the list and adds each entry through addEntry. When keys repeat, the last
   * entry in list order wins.
   */
  public Registry(List<? extends RegistryEntry> entries)
  {
    _htEntries = new Hashtable(entries.size());
    Iterator<? extends RegistryEntry> itr = entries.iterator();

    while(itr.hasNext())
    {
      addEntry(itr.next());
    }
  }

  public String getValue(String key)
  {
    RegistryEntry regEntry = getEntry(key);

    if(regEntry != null)
      return regEntry.getValue();
    else
      return null;
  }

  public RegistryEntry getEntry(String key)
  {
    return _htEntries.get(key);
  }

  public void addEntry(RegistryEntry regEntry)
  {
    _htEntries.put(regEntry.getKey(), regEntry);
  }

  public void removeEntry(String key)
  {
    _htEntries.remove(key);
  }

  /**
   * Hashtable.values() is a live view, so removing from the returned collection also removes from
   * the registry.
   */
  public Collection entries()
  {
    return _htEntries.values();
  }

  public String toString()
  {
    StringBuilder strMessage = new StringBuilder();

    Collection<?> messages = entries();

    for(Object o : messages)
    {
      strMessage.append(o.toString());
    }

    return strMessage.toString();
  }
}
