/*
 * A plain holder of listing criteria, with getters and setters and no checks; every field starts
 * as null or false.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.SearchOperator;

/**
 * Criteria for listing stored reports: an optional text search on one attribute and tag filters.
 */
public class ReportSearch
{
  /** Which reports to load by run state. */
  public enum Status
  {
    All, Pending, Complete
  }

  /** Attributes a text search can match. */
  public enum SearchKey
  {
    /**
     * Each constant carries an attribute name: Name gives name, Description gives description, and
     * ReportOwner gives reportOwner.
     */
    Name("name"), Description("description"), ReportOwner("reportOwner");

    private final String _attributeName;

    private SearchKey(String attributeName)
    {
      _attributeName = attributeName;
    }

    public String getAttributeName()
    {
      return _attributeName;
    }
  }

  /**
   * The key, operator and string together describe one text search, but nothing here requires all
   * three to be set.
   */
  private SearchKey _searchKey;
  private SearchOperator _searchOperator;
  private String _searchString;
  /**
   * This is a primitive, so it defaults to false rather than null.
   */
  private boolean _filterUntagged;
  private String _tagFilter;

  public SearchKey getSearchKey()
  {
    return _searchKey;
  }

  public void setSearchKey(SearchKey searchKey)
  {
    _searchKey = searchKey;
  }

  public SearchOperator getSearchOperator()
  {
    return _searchOperator;
  }

  public void setSearchOperator(SearchOperator searchOperator)
  {
    _searchOperator = searchOperator;
  }

  public String getSearchString()
  {
    return _searchString;
  }

  public void setSearchString(String searchString)
  {
    _searchString = searchString;
  }

  public boolean getFilterUntagged()
  {
    return _filterUntagged;
  }

  public void setFilterUntagged(boolean filterUntagged)
  {
    _filterUntagged = filterUntagged;
  }

  public String getTagFilter()
  {
    return _tagFilter;
  }

  public void setTagFilter(String tagFilter)
  {
    _tagFilter = tagFilter;
  }
}
