/*
 * Wraps another map and forwards nearly every call to it, so subclasses need to override only the
 * calls they change. The aliased table name and the select column list differ: they are built here
 * from this wrapper's own getTableName and getMappingList, so overrides of those show up in them.
 * clone copies the wrapper and gives the copy its own clone of the wrapped map.
 */
package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbMarshaller;
import blackboard.persist.impl.DbUnmarshaller;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A {@link DbObjectMap} that passes every call on to another map; subclasses change what they need.
 */
public class DbObjectMapWrapper implements DbObjectMap
{
  /**
   * The map every forwarded call goes to. It is not final because clone has to replace it in the
   * copy.
   */
  private DbObjectMap _delegate;

  public DbObjectMapWrapper( DbObjectMap delegate )
  {
    _delegate = delegate;
  }

  public DbObjectMap getDelegate()
  {
    return _delegate;
  }

  public String getTableName()
  {
    return _delegate.getTableName();
  }

  public String getTableName( String strSuffix )
  {
    // Built from this class's getTableName rather than the delegate's two-argument form, so a
    // subclass that renames the table also changes the aliased name; e.g. table "users" and suffix
    // "u" give "users u".
    return getTableName() + " " + strSuffix;
  }

  public String getAliasTableName()
  {
    return _delegate.getAliasTableName();
  }

  public String getPrimaryKeySequenceName()
  {
    return _delegate.getPrimaryKeySequenceName();
  }

  public Object newObjectInstance( ResultSet rst, String strTableAlias ) throws PersistenceException, SQLException
  {
    return _delegate.newObjectInstance( rst, strTableAlias );
  }

  public void addMapping( Mapping am )
  {
    _delegate.addMapping( am );
  }

  public void removeMapping( String strName )
  {
    _delegate.removeMapping( strName );
  }

  public Mapping getMapping( String strName )
  {
    return _delegate.getMapping( strName );
  }

  public List<Mapping> getMappingList()
  {
    return _delegate.getMappingList();
  }

  public Mapping getPrimaryKeyMapping()
  {
    return _delegate.getPrimaryKeyMapping();
  }

  public void appendMap( DbObjectMap dbMap )
  {
    _delegate.appendMap( dbMap );
  }

  public String getSelectColumnListSql( String strTableAlias )
  {
    // Falls back to the default database; the no-argument form below passes an empty alias.
    return getSelectColumnListSql( strTableAlias, BbDatabase.getDefaultInstance() );
  }

  public String getSelectColumnListSql()
  {
    return getSelectColumnListSql( "" );
  }

  public String getSelectColumnListSql( String strTableAlias, BbDatabase db )
  {
    // Uses this wrapper's getMappingList, which forwards by default, so a subclass can change the
    // select list by overriding either method; DbObjectMapDelegate instead goes straight to the
    // wrapped map.
    return MappingUtils.getSelectColumnListSql( getMappingList(), strTableAlias, db );
  }

  public void addUnmarshallingPostProcessing( UnmarshallingPostProcessing upp )
  {
    _delegate.addUnmarshallingPostProcessing( upp );
  }

  public List<UnmarshallingPostProcessing> getUnmarshallingPostProcessing()
  {
    return _delegate.getUnmarshallingPostProcessing();
  }

  public DbMarshaller getMarshaller()
  {
    return _delegate.getMarshaller();
  }

  public DbUnmarshaller getUnmarshaller()
  {
    return _delegate.getUnmarshaller();
  }

  public DbUnmarshaller getUnmarshaller( String tableAlias )
  {
    return _delegate.getUnmarshaller( tableAlias );
  }

  public Object getTargetValue( Object target, String mappingName ) throws PersistenceException
  {
    return _delegate.getTargetValue( target, mappingName );
  }

  public void setTargetValue( Object target, String mappingName, Object obj ) throws PersistenceException
  {
    _delegate.setTargetValue( target, mappingName, obj );
  }

  public Object clone()
  {
    try
    {
      // Object.clone makes a shallow copy that shares _delegate, so the delegate is cloned next to
      // keep the copies apart.
      DbObjectMapWrapper copy = (DbObjectMapWrapper) super.clone();
      copy._delegate = (DbObjectMap) _delegate.clone();
      return copy;
    }
    catch ( CloneNotSupportedException e )
    {
      // This cannot occur, because DbObjectMap extends Cloneable and so Object.clone accepts this
      // class; the checked exception is only converted.
      throw new InternalError( e.getMessage() );
    }
  }
}
