/*
 * Each call makes a new SimpleOrder on this builder's fixed alias, the two methods differing only
 * in the direction string ASC or DESC.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.Order;
import blackboard.platform.query.OrderBuilder;

/**
 * Creates sort keys over the attributes of one alias.
 */
public class SimpleOrderBuilder implements OrderBuilder
{
  private final String _alias;

  public SimpleOrderBuilder( String alias )
  {
    _alias = alias;
  }

  public Order ascending( String name )
  {
    return new SimpleOrder( _alias, name, "ASC" );
  }

  public Order descending( String name )
  {
    return new SimpleOrder( _alias, name, "DESC" );
  }
}
