package blackboard.persist;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * The base of all object ids. An id belongs to a data type and to the container that made it.
 */
@PublicAPI
public abstract class Id implements Serializable, Comparable<Id>
{
  private static final long serialVersionUID = 2417538521853460398L;

  /** The shared id of objects that are not yet persisted. */
  public static final Id UNSET_ID = new UnsetId();

  /** Serialization keeps the data type only: a deserialized id takes the default container of its kind. */
  private transient Container _container;
  private DataType _dataType;

  protected Id( DataType dataType )
  {
    _dataType = dataType;
  }

  protected Id( Container container, DataType dataType )
  {
    _container = container;
    _dataType = dataType;
  }

  public abstract boolean isSet();

  public abstract String toExternalString();

  /** Sets the default container of this id's kind. */
  public abstract void setContainer();

  /**
   * Deserialization restores only the data type, so this sets the kind's default container right
   * after the default read. Without it, every deserialized id would keep a null container and fail
   * hasSameContainer against a live id.
   */
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    setContainer();
  }

  public boolean getIsSet()
  {
    return isSet();
  }

  /**
   * @throws KeyNotFoundException when this id is not set
   */
  public void assertIsSet() throws KeyNotFoundException
  {
    if ( !isSet() )
    {
      throw new KeyNotFoundException( "The id is not set" );
    }
  }

  public String getExternalString()
  {
    return toExternalString();
  }

  public Container getContainer()
  {
    return _container;
  }

  public void setContainer( Container container )
  {
    _container = container;
  }

  public DataType getDataType()
  {
    return _dataType;
  }

  public void setDataType( DataType dataType )
  {
    _dataType = dataType;
  }

  protected boolean hasSameDataType( Id id )
  {
    // Two null data types count as the same; a null on only one side does not.
    return _dataType == null ? id.getDataType() == null : _dataType.equals( id.getDataType() );
  }

  protected boolean hasSameContainer( Id id )
  {
    // Two null containers count as the same; a null on only one side does not.
    return _container == null ? id.getContainer() == null : _container.equals( id.getContainer() );
  }

  private static BbPersistenceManager getDbManager()
  {
    return PersistenceServiceFactory.getInstance().getDbPersistenceManager();
  }

  public static Id generateId( DataType dataType, String key ) throws PersistenceException
  {
    // The persistence manager is looked up on every call, not held.
    return getDbManager().generateId( dataType, key );
  }

  public static Id generateId( DataType dataType, long pk1 ) throws PersistenceException
  {
    return getDbManager().generateId( dataType, pk1 );
  }

  @Deprecated
  public static Id generateId( DataType dataType, int pk1, int pk2 ) throws PersistenceException
  {
    return getDbManager().generateId( dataType, pk1, pk2 );
  }

  /** As {@link #generateId(DataType, String)}, with an unchecked exception. */
  public static Id toId( DataType dataType, String key )
  {
    try
    {
      return generateId( dataType, key );
    }
    catch ( PersistenceException e )
    {
      // The cause is kept so the persistence failure stays in the stack trace.
      throw new PersistenceRuntimeException( e.getMessage(), e );
    }
  }

  /** As {@link #generateId(DataType, long)}, with an unchecked exception. */
  public static Id toId( DataType dataType, long pk1 )
  {
    try
    {
      return generateId( dataType, pk1 );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e.getMessage(), e );
    }
  }

  /** A new in-memory id, unique within this VM. */
  public static Id newId( DataType dataType )
  {
    return new SequenceId( dataType );
  }

  public static boolean isValid( Id id )
  {
    return id != null && id.isSet();
  }

  public static boolean isValidPkId( Id id )
  {
    // instanceof also rejects null, so a null id is never a valid pk id.
    return id instanceof PkId && id.isSet();
  }

  /** True when an object had no valid id before it was persisted and has one now. */
  public static boolean isNewObject( Id oldId, Id newId )
  {
    // An id that was null or unset before and is valid after marks a newly persisted object.
    return !isValid( oldId ) && isValid( newId );
  }

  public static String safeGetExternalString( Id id )
  {
    return id == null ? null : id.toExternalString();
  }

  /**
   * Turns an id string in any accepted form (external "_n_1", bare digits, toString form) into the
   * external form; a string that is no id comes back unchanged.
   */
  public static String stringToString( String idString )
  {
    if ( idString == null )
    {
      return null;
    }
    String key = PersistUtil.parsePk1( idString );
    // "42", "_42_1", "id_42" and "PkId{key=_42_1, ...}" all give the key "42", rebuilt as "_42_"
    // plus DEFAULT_PK2.
    return key == null ? idString : "_" + key + "_" + PkId.DEFAULT_PK2;
  }
}
