package blackboard.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.util.AnnotationUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of annotation-mapped objects: the id, stored in column {@code pk1}, and the data type, which is the
 * class's {@code DATA_TYPE} constant.
 */
public abstract class AbstractIdentifiable implements Identifiable
{
  @Column("pk1")
  @PrimaryKey
  private Id _id = Id.UNSET_ID;

  public Id getId()
  {
    return _id;
  }

  public void setId( Id id )
  {
    _id = id;
  }

  /**
   * The identity subclasses build on: objects of the same class with the same set id are one row; an object whose
   * id is not set equals only itself.
   */
  @Override
  public boolean equals( Object obj )
  {
    // Comparing getClass instead of using instanceof keeps equals symmetric: a subclass never
    // equals its parent with the same id. An unset id fails Id.isValid, so such an object equals
    // only itself.
    return this == obj || ( obj != null && obj.getClass() == getClass() && Id.isValid( getId() )
                            && getId().equals( ( (AbstractIdentifiable) obj ).getId() ) );
  }

  @Override
  public int hashCode()
  {
    // Hashes the id. An object whose id changes while it sits in a hashed collection can no longer
    // be found there.
    return getId() == null ? 0 : getId().hashCode();
  }

  /**
   * @return the {@code @Length} maximum of the value the named getter returns, or -1 when it has none
   */
  public int getMaxLength( String fieldGetterMethod )
  {
    return AnnotationUtil.getMaxLength( getClass(), fieldGetterMethod );
  }

  /** The data type of each class, found once. */
  private static final Map<Class<?>, DataType> DATA_TYPES = new ConcurrentHashMap<Class<?>, DataType>();

  /** Forgets the data types of the classes of a class loader (when it is discarded). */
  public static void flushDataTypeCache( ClassLoader classLoader )
  {
    // Drops the entries of a discarded class loader, so this map no longer keeps its classes
    // reachable.
    DATA_TYPES.keySet().removeIf( c -> c.getClassLoader() == classLoader );
  }

  public DataType getDataType()
  {
    // Looked up once per class and then shared across threads through the concurrent map.
    return DATA_TYPES.computeIfAbsent( getClass(), AbstractIdentifiable::findDataType );
  }

  private static DataType findDataType( Class<?> clazz )
  {
    try
    {
      // getField also finds inherited public fields. A subclass without its own DATA_TYPE
      // therefore reports its superclass's.
      Field f = clazz.getField( "DATA_TYPE" );
      if ( Modifier.isStatic( f.getModifiers() ) && DataType.class.isAssignableFrom( f.getType() ) )
      {
        return (DataType) f.get( null );
      }
    }
    catch ( NoSuchFieldException | IllegalAccessException e )
    {
      // no constant: fall through
    }
    // A class without a usable public static DATA_TYPE gets a data type built from the class
    // itself.
    return new DataType( clazz );
  }
}
