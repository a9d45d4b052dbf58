package blackboard.data.addressbook;

import blackboard.persist.SearchOperator;

/**
 * A search of a user's address book: which field, how it is compared, and the text.
 */
public class AddressBookEntryFilter
{
  /**
   * The field the search text is compared with.
   */
  public enum SearchKey
  {
    LastName, Email
  }

  private final SearchKey _searchKey;
  private final SearchOperator _searchOperator;
  private final String _searchString;

  /**
   * All three values are kept as given and never change after construction.
   */
  public AddressBookEntryFilter( SearchKey searchKey, SearchOperator searchOperator, String searchString )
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
