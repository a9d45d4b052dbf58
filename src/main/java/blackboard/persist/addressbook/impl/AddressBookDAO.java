/*
 * Loads one user's address book entries by running a stored select query. The query always gets
 * the owner id. An optional filter adds more to it: a flag naming the column to match (last name
 * or email), a flag naming the comparison, the search text with wildcards to suit that comparison,
 * and a flag when that text is empty. The finished query goes to the DAO support, which builds the
 * result list.
 */
package blackboard.persist.addressbook.impl;

import blackboard.data.addressbook.AddressBookEntry;
import blackboard.data.addressbook.AddressBookEntryFilter;
import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

import java.util.List;

/**
 * DAO for AddressBookEntry.
 *
 */
public class AddressBookDAO extends SimpleDAO<AddressBookEntry> {
  /**
   * Constructor.
   */
  public AddressBookDAO() {
    super(AddressBookEntry.class, "AddressBookEntry");
  }

  /**
   * Load a filtered list of AddressBookEntry items where the owner is the given user.
   *
   * @param userId User id to search by.
   * @param search AddressBookEntryFilter to filter the search by.
   *
   * @return List of all Entries owned by the given user.
   */
  public List<AddressBookEntry> loadFilteredResults(Id userId, AddressBookEntryFilter search) {
    // The mapping added next is built from AddressBookEntry, so the rows this query returns can be
    // read back as AddressBookEntry objects.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("addressbook/addressbook/load.addressbook");
    query.addMap(AnnotationMappingFactory.getMap(AddressBookEntry.class));
    // userId is bound on every call. When search is null, nothing else is set and the query runs
    // with this value alone.
    query.setValue("userId", userId);

    if (null != search) {
      // Only LastName and Email set a column flag. Any other key leaves both flags unset.
      switch (search.getSearchKey()) {
        case LastName :
          query.setVariable("lastName",true);
          break;
        case Email :
          query.setVariable("email",true);
        default :
          break;
      }

      // searchStr is dereferenced below, so a filter must carry a non-null search string.
      String searchStr = search.getSearchString();

      // Each operator sets one flag and binds searchStr with the % wildcard placed to suit it. For
      // "smi", Contains and NotContains bind "%smi%", StartsWith binds "smi%", and Equals and
      // NotEquals bind "smi" unchanged. An operator not in this chain sets no flag and binds
      // nothing.
      if(search.getSearchOperator().equals(SearchOperator.Contains)) {
        query.setVariable("contains", true);
        query.setValue("searchStr", new StringWrapper("%" + searchStr + "%", true));
      } else if(search.getSearchOperator().equals(SearchOperator.NotContains)) {
        query.setVariable("notContains", true);
        query.setValue("searchStr", new StringWrapper("%" + searchStr + "%", true));
      } else if(search.getSearchOperator().equals(SearchOperator.StartsWith)) {
        query.setVariable("startsWith", true);
        query.setValue("searchStr", new StringWrapper(searchStr + "%", true));
      } else if(search.getSearchOperator().equals(SearchOperator.Equals)) {
        query.setVariable("equals", true);
        query.setValue("searchStr", new StringWrapper(searchStr, true));
      } else if(search.getSearchOperator().equals(SearchOperator.NotEquals)) {
        query.setVariable("notEquals", true);
        query.setValue("searchStr", new StringWrapper(searchStr, true));
      }

      // This check comes after the operator branch, so an empty search still carries its operator
      // flag and a bound value of "%%", "%" or "".
      if(searchStr.equals("")) {
        query.setVariable("emptySearchStr", true);
      }
    }

    return getDAOSupport().loadList(query);
  }

}
