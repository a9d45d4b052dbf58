package blackboard.platform.listmanager.service;

import blackboard.persist.SearchOperator;

/**
 * A search of the materialized lists of a list definition by one of their attributes.
 */
public class MaterializedListSearch
{
  public enum SearchKey
  {
    /**
     * Each def string is a lower-case mapped attribute name, not the enum constant's name.
     */
    Name("name"), Description("description");

    private final String _defString;

    SearchKey(String defString)
    {
      _defString = defString;
    }

    /**
     * @return the mapped attribute name searched.
     */
    public String getDefString()
    {
      return _defString;
    }
  }

  private final SearchKey _searchKey;
  private final SearchOperator _searchOperator;
  private final String _searchString;

  /**
   * The fields are final and set only here, so a search cannot change after construction. No
   * argument is checked for null.
   */
  public MaterializedListSearch(SearchKey searchKey, SearchOperator searchOperator, String searchString)
  {
    _searchKey = searchKey;
    _searchOperator = searchOperator;
    _searchString = searchString;
  }

  public SearchKey getSearchKey()
  {
    return _searchKey;
  }

  public SearchOperator getSearchOperator()
  {
    return _searchOperator;
  }

  public String getSearchString()
  {
    return _searchString;
  }
}
