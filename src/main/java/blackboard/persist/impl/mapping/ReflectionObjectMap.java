/*
 * Lets a SimpleDbObjectMap read and write any bean by reflection. PropertyValueHandler turns a
 * mapping name into accessor names and searches the target's class, then each superclass, for a
 * matching declared method. It makes that method accessible, calls it, and wraps any failure in
 * PersistenceException.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;

import java.lang.reflect.Method;

/**
 * The map of a plain bean: the value of mapping {@code name} is read through {@code getName()}/{@code isName()} and
 * written through {@code setName(value)}.
 */
public class ReflectionObjectMap extends SimpleDbObjectMap
{
  public ReflectionObjectMap( Class<?> objectClass, String tableName )
  {
    super( objectClass, tableName, new PropertyValueHandler() );
  }

  static class PropertyValueHandler implements ValueHandler
  {
    public Object getTargetValue( Object target, DbObjectMap map, String mappingName ) throws PersistenceException
    {
      // For example, "available" becomes "Available", and getAvailable, isAvailable and
      // getIsAvailable are tried in that order; the first one found is used. An empty name throws
      // StringIndexOutOfBoundsException in capitalize.
      String cap = capitalize( mappingName );
      for ( String prefix : new String[] { "get", "is", "getIs" } )
      {
        Method m = find( target.getClass(), prefix + cap, 0, null );
        if ( m != null )
        {
          return invoke( m, target );
        }
      }
      throw new PersistenceException( "No getter for " + mappingName + " on " + target.getClass().getName() );
    }

    public void setTargetValue( Object target, DbObjectMap map, String mappingName, Object obj ) throws PersistenceException
    {
      String cap = capitalize( mappingName );
      // setX is tried before setIsX. The value's runtime class must fit the parameter, so among
      // overloads the first one that accepts the value is chosen; a null value matches the first
      // one-argument method found.
      Method m = find( target.getClass(), "set" + cap, 1, obj );
      if ( m == null )
      {
        m = find( target.getClass(), "setIs" + cap, 1, obj );
      }
      if ( m == null )
      {
        throw new PersistenceException( "No setter for " + mappingName + " on " + target.getClass().getName() );
      }
      invoke( m, target, obj );
    }

    private static String capitalize( String name )
    {
      return Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 );
    }

    private static Method find( Class<?> clazz, String name, int nArgs, Object value )
    {
      // Private methods are included, and a subclass's method is found before an inherited one.
      // Only the superclass chain is searched, so methods declared solely on interfaces are not
      // seen.
      for ( Class<?> c = clazz; c != null; c = c.getSuperclass() )
      {
        for ( Method m : c.getDeclaredMethods() )
        {
          // Bridge methods are skipped so that an erased generic copy, such as setX(Object), is
          // not chosen over the typed method.
          if ( m.getName().equals( name ) && m.getParameterCount() == nArgs && !m.isBridge()
               && ( nArgs == 0 || value == null || wrap( m.getParameterTypes()[ 0 ] ).isInstance( value ) ) )
          {
            m.setAccessible( true );
            return m;
          }
        }
      }
      return null;
    }

    private static Class<?> wrap( Class<?> type )
    {
      // Class.isInstance is always false for a primitive class, so primitives are mapped to their
      // wrappers. For example, setCount(int) with Integer 5 checks Integer.class.isInstance(5),
      // which is true.
      if ( !type.isPrimitive() )
      {
        return type;
      }
      if ( type == int.class ) return Integer.class;
      if ( type == long.class ) return Long.class;
      if ( type == boolean.class ) return Boolean.class;
      if ( type == double.class ) return Double.class;
      if ( type == float.class ) return Float.class;
      if ( type == short.class ) return Short.class;
      if ( type == byte.class ) return Byte.class;
      // Only char remains here, since void cannot be a parameter type.
      return Character.class;
    }

    private static Object invoke( Method m, Object target, Object... args ) throws PersistenceException
    {
      try
      {
        // A null passed to a primitive parameter would make invoke throw IllegalArgumentException,
        // so the call is skipped and the field keeps its value.
        if ( args.length == 1 && args[ 0 ] == null && m.getParameterTypes()[ 0 ].isPrimitive() )
        {
          return null;
        }
        return m.invoke( target, args );
      }
      catch ( Exception e )
      {
        // This catches reflection errors as well as exceptions thrown inside the accessor, which
        // arrive as InvocationTargetException.
        throw new PersistenceException( "Could not call " + m, e );
      }
    }
  }
}
