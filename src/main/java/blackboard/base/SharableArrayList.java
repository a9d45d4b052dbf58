package blackboard.base;

import blackboard.platform.api.PublicAPI;
import blackboard.util.FilteredList;
import blackboard.util.PlatformUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ArrayList with helpers for debugging output and filtered sub lists.
 * 
 */
@Deprecated
@PublicAPI
public class SharableArrayList<E>
  extends ArrayList<E>
{

  private static final long serialVersionUID = -6125113773304767737L;

  public SharableArrayList()
  {
    super();
  }

  public SharableArrayList(Collection<? extends E> c)
  {
    // A null collection gives an empty list rather than a NullPointerException.
    super(c == null ? Collections.<E>emptyList() : c);
  }

  /**
   * this is a utility method to print the data in this list
   * 
   * @return a string
   */
  public String debug()
  {
    StringBuilder msg = new StringBuilder();
    String strLineSep = PlatformUtil.EOL();
    Iterator<?> iterator = iterator();
    for (int i = 0; iterator.hasNext(); i++)
    {
      msg.append("List Element " + i + ":" + strLineSep);
      // Throws NullPointerException if the list holds a null element.
      msg.append(iterator.next().toString() + strLineSep);
    }
    return msg.toString();
  }

  public SharableArrayList<E> getSubList(ListFilter filter)
  {
    List<E> result = new FilteredList<E>(this, filter).apply();
    // The filtered result is copied into a new list, so changes to it do not affect this list.
    return new SharableArrayList<E>(result);
  }

}
