/*
 * Runs several unmarshallers over one result set and returns, for each row, a list holding each
 * unmarshaller's object in the order the unmarshallers were added.
 */
package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs several unmarshallers over the same row; the result is the list of their objects, in order.
 */
public class ChainedDbUnmarshaller implements DbUnmarshaller
{
  private final List<DbUnmarshaller> _unmarshallers = new ArrayList<DbUnmarshaller>();

  public ChainedDbUnmarshaller( DbUnmarshaller... unmarshallers )
  {
    _unmarshallers.addAll( Arrays.asList( unmarshallers ) );
  }

  public void add( DbUnmarshaller um )
  {
    // Call add before init, because an unmarshaller added later is never given the container and
    // result set.
    _unmarshallers.add( um );
  }

  public void init( Container container, ResultSet rst )
  {
    for ( DbUnmarshaller um : _unmarshallers )
    {
      um.init( container, rst );
    }
  }

  public Object unmarshall() throws PersistenceException, SQLException
  {
    // With unmarshallers A then B, each call returns [a, b]; an empty chain returns an empty list.
    List<Object> row = new ArrayList<Object>( _unmarshallers.size() );
    for ( DbUnmarshaller um : _unmarshallers )
    {
      row.add( um.unmarshall() );
    }
    return row;
  }
}
