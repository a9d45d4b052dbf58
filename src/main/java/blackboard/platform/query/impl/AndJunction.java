/*
 * Fixes a SimpleJunction's operator to AND; joining and SQL are SimpleJunction's.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.Criterion;

/**
 * Criteria joined by AND.
 */
public class AndJunction extends SimpleJunction
{
  public AndJunction( Criterion... criteria )
  {
    super( "AND", criteria );
  }
}
