/*
 * Saves two address book entries for one user through the DAO, then checks that a last-name
 * StartsWith filter finds only the matching entry and that a null filter returns both.
 */
package blackboard.persist.addressbook;

import static org.junit.Assert.assertEquals;

import blackboard.data.addressbook.AddressBookEntry;
import blackboard.data.addressbook.AddressBookEntryFilter;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.addressbook.impl.AddressBookDAO;
import blackboard.platform.TestProgram;

import java.util.List;

import org.junit.Test;

/**
 * A user's address book entries are saved and found by a last-name search.
 */
public class AddressBookDAOTest
{
  private static void add( AddressBookDAO dao, Id userId, String first, String last )
  {
    AddressBookEntry entry = new AddressBookEntry();
    entry.setUserId( userId );
    entry.setFirstName( first );
    entry.setLastName( last );
    dao.persist( entry );
  }

  @Test
  public void entriesAreFoundByLastName() throws Exception
  {
    TestProgram.start();
    // The modulo keeps the id value below one billion while varying it between runs; no User row
    // is created here, only its id is used.
    Id userId = Id.generateId( User.DATA_TYPE, System.nanoTime() % 1000000000L );
    AddressBookDAO dao = new AddressBookDAO();
    add( dao, userId, "Ada", "Lovelace" );
    add( dao, userId, "Alan", "Turing" );

    // Lower-case "tur" is expected to match "Turing", so this search is not case-sensitive.
    List<AddressBookEntry> found = dao.loadFilteredResults( userId,
        new AddressBookEntryFilter( AddressBookEntryFilter.SearchKey.LastName, SearchOperator.StartsWith, "tur" ) );
    assertEquals( 1, found.size() );
    assertEquals( "Alan", found.get( 0 ).getFirstName() );
    assertEquals( 2, dao.loadFilteredResults( userId, null ).size() );
  }
}
