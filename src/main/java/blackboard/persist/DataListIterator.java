package blackboard.persist;

import java.util.Iterator;

/**
 * Provides an iterator for iterating through data lists.
 * 
 * @param <E>
 *          the object of the data list
 * 
 */
public interface DataListIterator<E> extends Iterator<E>
{
  /**
   * Closes this iterator.
   */
  public void close();
}
