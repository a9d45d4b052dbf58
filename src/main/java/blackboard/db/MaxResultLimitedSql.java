package blackboard.db;

import com.google.common.base.Preconditions;

/**
 * Represents any SQL that is transformed to limit the maximum number of rows returned by the query.
 * Implementation may or may not use Hibernate transformations, etc., to perform the transformations.
 * Once the SQL query has been returned, callers must prepare a statement and bind any and all
 * required parameters if required before executing the statement.
 * 
 */
public final class MaxResultLimitedSql
  {
  private final String _limitedSql;
  private final boolean _bindFirst;

  /**
   * Constructs a new instance of this class for transferring data to callers
   * 
   * @param limitedSql The SQL string that is limited to one with a limited number of max rows
   * @param bindFirst If {@code true}, the caller must bind an integer value for the max rows to the
   *          initial parameter position before binding their own parameters; if {@code false}, the
   *          parameter position parameter must be the first parameter position as the replacement
   *          value
   */
  public MaxResultLimitedSql(String limitedSql, boolean bindFirst)
    {
    // The SQL must not be null. The bind flag tells the caller where the max-rows value goes.
    _limitedSql = Preconditions.checkNotNull(limitedSql);
    _bindFirst = bindFirst;
    }

  /**
   * @return The limited SQL string
   */
  public String getLimitedSql()
    {
    return _limitedSql;
    }

  /**
   * @return {@code true} if caller must bind the maximum number of rows to the first parameter
   *         position; {@code false} if caller must bind it to the location where the original limit
   *         clause appeared in the original query
   */
  public boolean shouldBindFirst()
    {
    return _bindFirst;
    }
  }
