/*
 * Tests a registry DAO against a started test program by persisting registry entries and then
 * loading them by id, by a key-prefix criteria query with and without a group-by, counting them
 * and deleting them. Each registry test builds its keys from a nanoTime prefix, so its rows match
 * no other run's rows, and it deletes the entries it made. The last test uses the term DAO
 * instead: a term is loaded once, a copy loaded with the flag true is renamed and updated, and the
 * next plain load must show the new name.
 */
package blackboard.persist.dao;

import static org.junit.Assert.assertEquals;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.impl.SystemRegistryEntryDbMap;
import blackboard.platform.TestProgram;
import blackboard.platform.query.Criteria;
import blackboard.platform.term.Term;
import blackboard.platform.term.impl.TermDAO;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Criteria queries and a DAO over a map: load by id, list, count and delete.
 */
public class SimpleDAOTest
{
  /**
   * SimpleDAO bound to the registry entry map; its three prefix queries all use the alias "r" and
   * reach the map and the loaders only through getDAOSupport().
   */
  private static class RegistryDAO extends SimpleDAO<SystemRegistryEntry>
  {
    RegistryDAO()
    {
      super( SystemRegistryEntryDbMap.MAP );
    }

    List<SystemRegistryEntry> loadByKeyPrefix( String prefix )
    {
      SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap(), "r" );
      Criteria c = query.getCriteria();
      // The pattern is the prefix plus "%", so the prefix "persist.dao.123." matches the keys
      // "persist.dao.123.a" and "persist.dao.123.b".
      c.add( c.like( "Key", prefix + "%", false ) );
      // Ordering by Key is what puts the "a" entry at index 0, which loadListCountDelete asserts.
      query.addOrderBy( "Key" );
      return getDAOSupport().loadList( query );
    }

    List<SystemRegistryEntry> loadByKeyPrefixGroupedById( String prefix )
    {
      // An anonymous subclass whose instance initializer adds "id" to the group-by list while the
      // query is being built, before the criteria and order-by below are added; the resulting
      // query has both a group-by and an order-by.
      SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap(), "r" )
      {
        {
          getQuerySupport().getGroupBy().add( "id" );
        }
      };
      Criteria c = query.getCriteria();
      c.add( c.like( "Key", prefix + "%", false ) );
      query.addOrderBy( "Key" );
      return getDAOSupport().loadList( query );
    }

    int countByKeyPrefix( String prefix ) throws Exception
    {
      SimpleCountQuery query = new SimpleCountQuery( getDAOSupport().getMap(), "r" );
      Criteria c = query.getCriteria();
      c.add( c.like( "Key", prefix + "%", false ) );
      // A count query gives a single value, read back here as an Integer.
      return getDAOSupport().loadResult( query, Integer.class );
    }
  }

  @Test
  public void loadListCountDelete() throws Exception
  {
    TestProgram.start();
    RegistryDAO dao = new RegistryDAO();
    // nanoTime makes the prefix differ per run, so the count and list see only this test's two
    // entries.
    String prefix = "persist.dao." + System.nanoTime() + ".";
    SystemRegistryEntry a = new SystemRegistryEntry( prefix + "a", "1" );
    SystemRegistryEntry b = new SystemRegistryEntry( prefix + "b", "2" );
    dao.persist( a );
    dao.persist( b );

    // persist has set the id on b, so the entry can be loaded back by it.
    assertEquals( "2", dao.loadById( b.getId() ).getPersistentValue() );
    List<SystemRegistryEntry> list = dao.loadByKeyPrefix( prefix );
    assertEquals( 2, list.size() );
    assertEquals( prefix + "a", list.get( 0 ).getKey() );
    assertEquals( 2, dao.countByKeyPrefix( prefix ) );

    dao.deleteById( a.getId() );
    dao.deleteById( b.getId() );
    // With both rows deleted the same prefix query counts 0.
    assertEquals( 0, dao.countByKeyPrefix( prefix ) );
  }

  @Test
  public void loadByIdsKeepsRepeatedAndUnsetIdsInPlace() throws Exception
  {
    TestProgram.start();
    RegistryDAO dao = new RegistryDAO();
    String prefix = "persist.dao." + System.nanoTime() + ".";
    SystemRegistryEntry a = new SystemRegistryEntry( prefix + "a", "1" );
    dao.persist( a );

    // The id list holds a twice and then UNSET_ID; the result keeps one slot per id in the same
    // order, with a null for the unset id.
    List<SystemRegistryEntry> list = dao.loadByIds( Arrays.asList( a.getId(), a.getId(), Id.UNSET_ID ) );
    // The entry is deleted before the assertions, so it is removed even if one of them fails.
    dao.deleteById( a.getId() );
    assertEquals( 3, list.size() );
    assertEquals( prefix + "a", list.get( 0 ).getKey() );
    assertEquals( prefix + "a", list.get( 1 ).getKey() );
    assertEquals( null, list.get( 2 ) );
  }

  @Test
  public void groupByWithOrderBy() throws Exception
  {
    TestProgram.start();
    RegistryDAO dao = new RegistryDAO();
    String prefix = "persist.dao." + System.nanoTime() + ".";
    SystemRegistryEntry b = new SystemRegistryEntry( prefix + "b", "2" );
    SystemRegistryEntry a = new SystemRegistryEntry( prefix + "a", "1" );
    // b is persisted before a, so the "a" entry can come first in the result only through the
    // order-by.
    dao.persist( b );
    dao.persist( a );

    List<SystemRegistryEntry> list = dao.loadByKeyPrefixGroupedById( prefix );
    dao.deleteById( a.getId() );
    dao.deleteById( b.getId() );
    assertEquals( 2, list.size() );
    assertEquals( prefix + "a", list.get( 0 ).getKey() );
  }

  @Test
  public void updateOfACachedEntityIsSeenByTheNextLoad() throws Exception
  {
    TestProgram.start();
    TermDAO dao = TermDAO.get();
    Term term = new Term();
    term.setName( "Cached " + System.nanoTime() );
    dao.persist( term );
    // A plain load before the update; the final assertion checks that a later plain load shows the
    // update rather than the state seen here.
    dao.loadById( term.getId() );

    // The loaded copy, not the persisted term object, is renamed and passed to update.
    Term copy = dao.loadById( term.getId(), true );
    copy.setName( "Renamed" );
    dao.update( copy );
    assertEquals( "Renamed", dao.loadById( term.getId() ).getName() );
  }
}
