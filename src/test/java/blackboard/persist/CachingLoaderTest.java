/*
 * Persists portal roles and reads them back through the role loader. One test checks that a rename
 * saved after a first load is seen by the next loadByRoleId; the other checks that two role ids
 * with equal Java hash codes each load their own role. A nanoTime suffix keeps the ids unique, and
 * the rows are deleted at the end.
 */
package blackboard.persist;

import static org.junit.Assert.assertEquals;

import blackboard.data.role.PortalRole;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.role.PortalRoleDbPersister;
import blackboard.platform.TestProgram;

import org.junit.Test;

/**
 * Caching loaders are refreshed when their data changes (BbPersistenceManager.refreshLoader), also on an installation
 * whose working database is the administrative one.
 */
public class CachingLoaderTest
{
  @Test
  public void renamedInstitutionRoleIsSeenByLoadByRoleId() throws Exception
  {
    TestProgram.start();
    String roleId = "cache-test-" + System.nanoTime();
    PortalRole role = new PortalRole();
    role.setRoleID( roleId );
    role.setRoleName( "Before" );
    PortalRoleDbPersister.Default.getInstance().persist( role );
    // This first load reads the role before its rename, so any cached copy of it exists when the
    // rename is persisted.
    assertEquals( "Before", PortalRoleDbLoader.Default.getInstance().loadByRoleId( roleId ).getRoleName() );

    role.setRoleName( "After" );
    PortalRoleDbPersister.Default.getInstance().persist( role );
    // Must see the rename saved just above rather than the earlier load's "Before".
    assertEquals( "After", PortalRoleDbLoader.Default.getInstance().loadByRoleId( roleId ).getRoleName() );
    PortalRoleDbPersister.Default.getInstance().deleteById( role.getId() );
  }

  @Test
  public void rolesWhoseIdsShareAHashCodeAreLoadedApart() throws Exception
  {
    TestProgram.start();
    String suffix = "-cache-test-" + System.nanoTime();
    // "Aa" and "BB" have the same hash code, and so do the ids made from them.
    String[] roleIds = { "Aa" + suffix, "BB" + suffix };
    // "Aa" is 65*31+97 and "BB" is 66*31+66, both 2112. Appending the same suffix multiplies each
    // by the same power of 31 and adds the same amount, so the full ids still hash alike.
    PortalRole[] roles = new PortalRole[roleIds.length];
    for ( int i = 0; i < roleIds.length; i++ )
    {
      roles[i] = new PortalRole();
      roles[i].setRoleID( roleIds[i] );
      roles[i].setRoleName( roleIds[i] );
      PortalRoleDbPersister.Default.getInstance().persist( roles[i] );
    }
    for ( String roleId : roleIds )
    {
      // Each id must yield the role whose name was set equal to that id, not the other role with
      // the same hash.
      assertEquals( roleId, PortalRoleDbLoader.Default.getInstance().loadByRoleId( roleId ).getRoleName() );
    }
    for ( PortalRole role : roles )
    {
      // Removes both roles so later runs start without them.
      PortalRoleDbPersister.Default.getInstance().deleteById( role.getId() );
    }
  }
}
