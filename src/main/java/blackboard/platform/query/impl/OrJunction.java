/*
 * Fixes a SimpleJunction's operator to OR for the criteria given.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.Criterion;

/**
 * Criteria joined by OR.
 */
public class OrJunction extends SimpleJunction
{
  public OrJunction( Criterion... criteria )
  {
    super( "OR", criteria );
  }
}
