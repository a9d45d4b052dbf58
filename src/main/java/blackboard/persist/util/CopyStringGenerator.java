package blackboard.persist.util;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.util.StringUtil;

import java.sql.SQLException;

/**
 * This class is to help with creating unique names. This is done by
 * finding the next available index for a similar name.
 * <p>
 * If you need to clip the string then you can pass in the max chars for simple
 * strings, {@link CopyStringGenerator.MaxChars}.
 * 
 */
public class CopyStringGenerator
{
  public static final String QUERY_ALIAS = "a";

  private DbObjectMap _map;
  private String _attribute;
  private String _searchValue;
  private int _maxChars;
  private final NextValueQuery _query;
  
  // Common initialization code for constructors.
  private void init(DbObjectMap map, String attribute, String value, int maxChars)
  {
    _map = map;
    _attribute = attribute;
    _searchValue = value;
    _maxChars = maxChars;
  }
    
  /** Constructor. A max chars value is not specified. */
  public CopyStringGenerator(DbObjectMap map, String attribute, String value)
  {
    init(map, attribute, value, -1);
    _query = getConstructedQuery(value);
  }

  /** Constructor. The specified max chars value has to be more than zero. */
  public CopyStringGenerator(DbObjectMap map, String attribute, String value, int maxChars)
  {
    init(map, attribute, value, maxChars);
    
    // Create a sample string with 'nextIndex' = 1 to get a string
    // representing the length of a generated string for truncation purposes.
    int sampleIndexStringLength = getNextIndexString(1).length();
    // Truncation starts once the value plus one index tag would reach maxChars, e.g. maxChars 100
    // and tag " (1)" of length 4 gives truncation at 96 characters or more.
    if (value.length() >= maxChars - sampleIndexStringLength)
    {
      // Reserve space for 3 tags.
      int numberOfCharsToTruncate = (sampleIndexStringLength * 3);
      
      _searchValue = StringUtil.truncate(value,
          (maxChars - numberOfCharsToTruncate), false);
    }
    
    // The query is built from the truncated value so the search matches names generated from that
    // same prefix.
    _query = getConstructedQuery(_searchValue);
  }

  /** Constructor. */
  public CopyStringGenerator(DbObjectMap map, String attribute, String value, MaxChars maxCharsEnum)
  {
    this(map, attribute, value, maxCharsEnum.getInt());
  }

  /** Build the query to get the used values. */
  private NextValueQuery getConstructedQuery(String value)
  {
  	NextValueQuery nvq = new NextValueQuery(getFilteredMap(), QUERY_ALIAS);
    Criteria crit = nvq.getCriteria();
    // Matches direct copies such as "name (3)"; the not-like below drops copies of copies such as
    // "name (3) (1)" so their inner index is not counted.
    crit.add(crit.like(_attribute, getSearch(value), true));
    crit.add(crit.not(crit.like(_attribute, getNotSearch(value), true)));
    return nvq;
  }

  /** Get the search value. E.g: this is a copy (%) */
  protected String getSearch(String value)
  {
    return value + " (%)";
  }

  /** Get the not search value, to filter out copies of copies. E.g: this is a copy (12) (%) */
  protected String getNotSearch(String value)
  {
    return value + " (%) (%)";
  }

  /** Get a filtered mapping. */
  private FilteredDbObjectMap getFilteredMap()
  {
    return new FilteredDbObjectMap(_map, new String[] { _attribute });
  }

  /** Get the query to find the unused index value. */
  public final SimpleJoinQuery getSelectQuery()
  {
    return _query;
  }

  /** Run the query and get the next unused index value. */
  public final int getNextIndex() throws PersistenceException
  {
    _query.run();
    // With no matching rows _max stays 0, so the first copy gets index 1.
    return _query._max + 1;
  }

  /** Generate the next value based on the passed in value. */
  protected String generateNextValue(String value, int nextIndex)
  {
    return value + getNextIndexString(nextIndex);
  }

  /** Get a string based on the nextIndex **/
  protected String getNextIndexString(int nextIndex)
  {
    return " (" + nextIndex + ")";
  }
  
  /** Get the first available copy of the name. */
  public final String getNextValue() throws PersistenceException
  {
    int next = getNextIndex();

    // A maxChars of -1 from the three-argument constructor skips truncation.
    if (_maxChars > 0)
    {
      return StringUtil.truncateAndAppend(_maxChars, _searchValue,
                                          getNextIndexString(next));
    }

    return generateNextValue(_searchValue, next);    
  }
  
  /** This is a query to get the max value. */
  private class NextValueQuery extends SimpleJoinQuery
  {
    /**
     * Highest index seen so far; it is not reset, so a second run of the same query can only keep
     * or raise it.
     */
    private int _max = 0;

    public NextValueQuery(DbObjectMap map, String alias)
    {
      super(map, alias);
    }

    /** {@inheritDoc} */
    @Override
    protected void processResults() throws SQLException, PersistenceException
    {
      while (getResultSet().next())
      {
        Mapping mapping = CopyStringGenerator.this._map.getMapping(CopyStringGenerator.this._attribute);
        String value = (String) mapping.unmarshall(getContainer(), getResultSet(), QUERY_ALIAS);

        if (value != null)
        {
          // The last parenthesised pair is used, so "name (2)" yields 2; text between the parens
          // that is not an integer is logged at debug level and ignored.
          int startParen = value.lastIndexOf('(');
          int endParen = value.lastIndexOf(')');

          if ((startParen != -1) && (endParen > startParen))
          {
            String numStr = value.substring(startParen + 1, endParen);

            try
            {
              int num = Integer.parseInt(numStr);

              _max = Math.max(_max, num);
            }
            catch (NumberFormatException err)
            {
              LogServiceFactory.getInstance().logDebug(err.getMessage(), err);
            }
          }
        }
      }
    }
  }

  /**
   * Use these Enum values as the max chars.
   */
  public enum MaxChars
  {
    /**
     * Each value is the character limit passed to the four-argument constructor.
     */
    SHORT(100),
    MEDIUM(255),
    LONG(1000);
    
    private int _maxChars;
    
    /** Constructor */
    MaxChars(int maxChars)
    {
      _maxChars = maxChars;
    }
    
    /**
     * Get the max chars int value.
     * @return The max chars.
     */
    public int getInt()
    {
      return _maxChars;
    }    
  }
}
