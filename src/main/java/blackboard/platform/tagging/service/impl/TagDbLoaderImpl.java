/*
 * Finds a tag by its text, using a select built from TagDbMap with one condition on the Value
 * attribute. The overload without a connection passes null as the connection.
 */
package blackboard.platform.tagging.service.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;
import blackboard.platform.tagging.service.TagDbMap;

import java.sql.Connection;

/**
 * Loads tags by their value.
 */
public class TagDbLoaderImpl extends NewBaseDbLoader<Tag> implements TagDbLoader
{
  public Tag loadByTagValue( String value ) throws KeyNotFoundException, PersistenceException
  {
    return loadByTagValue( value, null );
  }

  public Tag loadByTagValue( String value, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( TagDbMap.MAP );
    query.addWhere( "Value", value );
    // KeyNotFoundException is declared for a value that no tag row holds.
    return loadObject( query, con );
  }
}
