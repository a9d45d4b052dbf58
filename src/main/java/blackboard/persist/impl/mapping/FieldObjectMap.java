package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.util.StringUtil;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * The map that {@link blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory} builds from a class's
 * annotations: the value of mapping {@code name} lives in field {@code _name} (or {@code name}, or the field whose
 * {@code @Column} def is {@code name}).
 */
public class FieldObjectMap extends SimpleDbObjectMap
{
  private final String _sequenceName;

  public FieldObjectMap( Class<?> objectClass, String tableName, String tableAlias, String sequenceName )
  {
    super( objectClass, tableName, tableAlias, new FieldValueHandler() );
    _sequenceName = sequenceName;
  }

  @Override
  public String getPrimaryKeySequenceName()
  {
    // When no sequence name was given, the superclass's name is used.
    return StringUtil.isEmpty( _sequenceName ) ? super.getPrimaryKeySequenceName() : _sequenceName;
  }

  /**
   * The factory hands out a clone of its map on every call, so a map equals the clones of the same class, table and
   * mappings: queries built on them are equal, as the select query cache needs.
   */
  @Override
  public boolean equals( Object obj )
  {
    // An exact class check, so a subclass never equals a FieldObjectMap and equality stays
    // symmetric.
    if ( obj == null || obj.getClass() != getClass() )
    {
      return false;
    }
    FieldObjectMap map = (FieldObjectMap) obj;
    // Mappings are compared by name only, and the sequence name is not compared.
    return _objectClass == map._objectClass && Objects.equals( _tableName, map._tableName )
           && Objects.equals( _tableAlias, map._tableAlias ) && _mapping.keySet().equals( map._mapping.keySet() );
  }

  @Override
  public int hashCode()
  {
    // Uses the same fields as equals, so equal maps hash alike.
    return Objects.hash( _objectClass, _tableName, _tableAlias, _mapping.keySet() );
  }

  static class FieldValueHandler implements ValueHandler
  {
    public Object getTargetValue( Object target, DbObjectMap map, String mappingName ) throws PersistenceException
    {
      try
      {
        return field( target, mappingName ).get( target );
      }
      catch ( IllegalAccessException e )
      {
        throw new PersistenceException( e );
      }
    }

    public void setTargetValue( Object target, DbObjectMap map, String mappingName, Object obj ) throws PersistenceException
    {
      Field f = field( target, mappingName );
      // A null for a primitive field is skipped, so the field keeps its current value, e.g. 0.
      if ( obj == null && f.getType().isPrimitive() )
      {
        return;
      }
      try
      {
        f.set( target, obj );
      }
      catch ( IllegalAccessException | IllegalArgumentException e )
      {
        // IllegalArgumentException here means the value's type does not fit the field.
        throw new PersistenceException( "Could not set " + mappingName + " on " + target.getClass().getName(), e );
      }
    }

    private static Field field( Object target, String name ) throws PersistenceException
    {
      // Walks up from the object's class, so a subclass field hides a superclass field of the same
      // name.
      for ( Class<?> c = target.getClass(); c != null; c = c.getSuperclass() )
      {
        // In each class "_name" is tried before "name".
        for ( String candidate : new String[] { "_" + name, name } )
        {
          try
          {
            Field f = c.getDeclaredField( candidate );
            // Lets private fields be read and written; the lookup is repeated on every call.
            f.setAccessible( true );
            return f;
          }
          catch ( NoSuchFieldException e )
          {
            // look further up
          }
        }
        // The @Column def is checked only after both name forms were missing in this class.
        for ( Field f : c.getDeclaredFields() )
        {
          Column col = f.getAnnotation( Column.class );
          if ( col != null && name.equals( col.def() ) )
          {
            f.setAccessible( true );
            return f;
          }
        }
      }
      // No field matched in any class of the hierarchy.
      throw new PersistenceException( "No field for " + name + " on " + target.getClass().getName() );
    }
  }
}
