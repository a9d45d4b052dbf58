package blackboard.persist.impl;

/**
 * Query that is translated as a CTE; supplies the CTE clause.
 */
public interface PagedCTEUnmarshallSelectQuery
   {
   /**
    * Returns the CTE clause that callers place ahead of the main select when the query is
    * translated as a CTE.
    */
   String generateCteClause();
   }
