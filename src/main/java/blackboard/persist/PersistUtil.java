package blackboard.persist;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for ids and persisted objects.
 */
public class PersistUtil
{
  /** The external form {@code _<pk1>_<pk2>} (key in group 1) or bare digits (key in group 2). */
  public static final Pattern ID_PATTERN = Pattern.compile( "^_(\\d+)_\\d+$|^(\\d+)$" );

  /** The form of {@link PkId#toString()}: {@code PkId{key=_<pk1>_<pk2>, ...}}. */
  public static final Pattern TOSTRING_PATTERN = Pattern.compile( "^PkId\\{key=_(\\d+)_\\d+,.*\\}$" );

  /** The form of {@link #createExternalIdString(Id)}: {@code id_<pk1>}. */
  public static final Pattern EXTERNAL_ID_STRING_PATTERN = Pattern.compile( "^id_(\\d+)$" );

  private PersistUtil()
  {
  }

  /** The first key of an id string in any accepted form, or null when it is no id. */
  static String parsePk1( String idString )
  {
    // Tried first. A match sets only one group: group 1 for "_42_1", group 2 for "42", both giving
    // "42".
    Matcher m = ID_PATTERN.matcher( idString );
    if ( m.matches() )
    {
      return m.group( 1 ) != null ? m.group( 1 ) : m.group( 2 );
    }
    // The other forms keep the key in group 1: "PkId{key=_42_1, ...}" and "id_42" both give "42".
    for ( Pattern p : new Pattern[] { TOSTRING_PATTERN, EXTERNAL_ID_STRING_PATTERN } )
    {
      m = p.matcher( idString );
      if ( m.matches() )
      {
        return m.group( 1 );
      }
    }
    return null;
  }

  /** Whether the string is an id in one of the accepted forms. */
  public static boolean isValidPkId( String idString )
  {
    // Null is rejected here because matching needs a non-null string.
    return idString != null && parsePk1( idString ) != null;
  }

  /** An id string that can also serve as an HTML id ({@code id_<pk1>}). */
  public static String createExternalIdString( Id id )
  {
    // Only a PkId gets the id_ form; any other id falls back to its external string, and null
    // gives null.
    return id instanceof PkId ? "id_" + ( (PkId) id ).getKey() : Id.safeGetExternalString( id );
  }

  /** The external form of the id for logging; never fails. */
  public static String getSafeIdString( Id id )
  {
    return id == null ? "null" : id.toExternalString();
  }

  /** Whether persisting an object with this id inserts a new row (it has no stored id yet). */
  public static boolean willRequireInsert( Id id )
  {
    // True for null, for an unset id, and for any id that is not a PkId.
    return !Id.isValidPkId( id );
  }

  /** Whether persisting the object through the map inserts a new row (its primary key holds no stored id). */
  public static boolean willRequireInsert( Object target, DbObjectMap map )
  {
    Id id = getPrimaryKey( target, map );
    return id == null || willRequireInsert( id );
  }

  /** Whether persisting the object through the map inserts a new row: its primary key is no id of the container. */
  public static boolean willRequireInsert( Container container, Object target, DbObjectMap map )
    throws PersistenceException
  {
    Id id = getPrimaryKey( target, map );
    // Here validity is the container's decision, not whether the id is a set PkId.
    return id == null || !container.isValidId( id );
  }

  private static Id getPrimaryKey( Object target, DbObjectMap map )
  {
    Mapping pk = map.getPrimaryKeyMapping();
    try
    {
      // With no primary key mapping, or a value that is not an Id, the object counts as having no
      // id and so as new.
      Object value = pk == null ? null : map.getTargetValue( target, pk.getName() );
      return value instanceof Id ? (Id) value : null;
    }
    catch ( PersistenceException e )
    {
      // Rethrown unchecked so the willRequireInsert methods need not declare it.
      throw new PersistenceRuntimeException( e );
    }
  }
}
