package blackboard.platform.ipfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.persist.Id;
import blackboard.platform.TestProgram;
import blackboard.util.IpFilterUtil;

import java.util.List;

import org.junit.Test;

public class IpFilterTest
{
  @Test
  public void addressesAreAllowedAndBlockedByTheRules() throws Exception
  {
    TestProgram.start();
    IpFilterManager mgr = IpFilterManager.Factory.getInstance();
    Id client = Id.generateId(IpFilter.DATA_TYPE, System.nanoTime() % 1000000);
    mgr.setFilters("BLOCK 10.1.2.3", "ws_client_pk1", client);
    List<IpFilter> rules = mgr.getFilters("ws_client_pk1", client);
    assertEquals(2, rules.size()); // the rule and the added trailing "ALLOW *"
    assertFalse(IpFilterUtil.checkFilters("10.1.2.3", rules));
    assertTrue(IpFilterUtil.checkFilters("10.1.2.4", rules));
    mgr.deleteFilters("ws_client_pk1", client);
    assertTrue(mgr.getFilters("ws_client_pk1", client).isEmpty());
  }
}
