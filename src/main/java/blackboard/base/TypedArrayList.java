package blackboard.base;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Provides a list container that will hold instances of objects of any type in
 * a type-safe way.
 */
public final class TypedArrayList extends ArrayList<Object>
{
	private static final long serialVersionUID = 1L;

  /**
   * Default constructor calls {@link ArrayList#ArrayList()}.
   */
  public TypedArrayList()
  {
    super();
  }

  /**
   * Calls {@link ArrayList#ArrayList(int)}.
   * 
   * @param initialCapacity
   */
  public TypedArrayList(int initialCapacity)
  {
    super(initialCapacity);
  }

  /**
   * Calls {@link ArrayList#ArrayList(Collection)}.
   * 
   * @param c
   */
  public TypedArrayList(Collection<Object> c)
  {
    super(c);
  }

  /**
   * Returns an instance of the given type at the specified index. Throws
   * {@code IllegalArgumentException} if the instance stored at the index is not
   * of the type given.
   * 
   * @param index
   * @param type
   */
  @SuppressWarnings("unchecked")
  public <T> T get(int index, Class<T> type)
  {
    Preconditions.checkNotNull(type);
    Object object = get(index);
    // Throws NullPointerException if the stored element is null, and IllegalArgumentException if
    // it is not of the type.
    Preconditions.checkArgument(type.isAssignableFrom(object.getClass()));
    return (T) object;
  }

  /**
   * Returns <b>the</b> instance of the given type. It is an error (exception
   * thrown) if there is not exactly one instance present of the given type. No
   * copy of the objects is made.
   * 
   * @param type
   */
  public <T> T get(Class<T> type)
  {
    Preconditions.checkNotNull(type);
    Iterator<T> it = Iterables.filter(this, type).iterator();
    // Throws NoSuchElementException when no element has the type, and IllegalStateException below
    // when more than one does; subclasses of the type count as matches.
    T result = it.next(); // Throws NoSuchElementException.
    Preconditions.checkState(!it.hasNext(), "More than one instance of the same class was found");
    return result;
  }
}
