/*
 * Tracks which database types a schema element applies to and parses that set from an optional
 * comma-separated availability attribute. Until setAvailability is called, the set is every type
 * from DbTypeFactory.values().
 */
package blackboard.db.schema;

import blackboard.db.DbType;
import blackboard.db.DbTypeFactory;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.w3c.dom.Element;

public abstract class AbstractAvailableSchemaElement extends AbstractSchemaElement
{
  private static final String XML_AVAILABILITY = "availability";
  private List<? extends DbType> _dbTypes = DbTypeFactory.values();

  public final boolean isAvailable( DbType type )
  {
    // Compares by reference, so the argument must be the very instance held in the list.
    for ( DbType dbType : _dbTypes )
    {
      if ( dbType == type )
        return true;
    }

    return false;
  }

  public final void setAvailability( List<DbType> types )
  {
    // Copies into an immutable list, so later changes to the caller's list have no effect; a null
    // list or null element throws NullPointerException.
    _dbTypes = ImmutableList.copyOf( types );
  }

  static final List<DbType> parseTypes( Element element )
  {
    if ( element.hasAttribute( XML_AVAILABILITY ) )
    {
      String availability = element.getAttribute( XML_AVAILABILITY );
      return fromString( availability );
    }
    else
    {
      return DbTypeFactory.values();
    }
  }

  /**
   * Parses a comma-separated list of database type names.
   */
  static List<DbType> fromString( String str )
  {
    // Whitespace around each name is trimmed, so "a , b" yields "a" and "b"; empty pieces between
    // commas are kept and passed on.
    Iterable<String> dbNames = Splitter.on( "," ).trimResults().split( str );

    List<DbType> types = Lists.newArrayList();
    for ( String dbName : dbNames )
    {
      types.add( DbTypeFactory.getInstance( dbName ) );
    }

    // ImmutableList.copyOf throws NullPointerException if getInstance returned null for any name.
    return ImmutableList.copyOf( types );
  }
}
