package blackboard.platform.ipfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.TestProgram;

import org.junit.Test;

public class IpFilterTest
{
  @Test
  public void addressesAreAllowedAndBlockedByTheRules() throws Exception
  {
    TestProgram.start();
    IpFilterManager mgr = IpFilterManager.Factory.getInstance();
    Id client = Id.generateId(IpFilter.DATA_TYPE, System.nanoTime() % 1000000);
    mgr.setCourseOrgGlobalFilters(false, "BLOCK 10.9.9.9");
    mgr.setFilters("BLOCK 10.1.2.3", "ws_client_pk1", client);
    assertEquals(2, mgr.getFilters("ws_client_pk1", client).size()); // the rule and the added trailing "ALLOW *"
    // custom rules replace the global ones
    assertFalse(mgr.passesFilters("10.1.2.3", false, "ws_client_pk1", client, null));
    assertTrue(mgr.passesFilters("10.1.2.4", false, "ws_client_pk1", client, null));
    assertTrue(mgr.passesFilters("10.9.9.9", false, "ws_client_pk1", client, null));
    // a known user's blocked address is logged against the client
    Id admin = UserDbLoader.Default.getInstance().loadByUserName("administrator").getId();
    assertFalse(mgr.passesFilters("10.1.2.3", false, "ws_client_pk1", client, admin));
    assertEquals(1, mgr.getIpFilterBlocks("ws_client_pk1", client, false).get(0).getNumBlocksForUser());
    mgr.deleteFilters("ws_client_pk1", client);
    assertTrue(mgr.getFilters("ws_client_pk1", client).isEmpty());
    // without custom rules the global ones apply
    assertFalse(mgr.passesFilters("10.9.9.9", false, "ws_client_pk1", client, null));
    assertTrue(mgr.passesFilters("10.1.2.3", false, "ws_client_pk1", client, null));
    mgr.setCourseOrgGlobalFilters(false, (String) null);
    assertTrue(mgr.getCourseOrgGlobalFilters(false).isEmpty());
  }
}
