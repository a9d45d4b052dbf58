/*
 * Saves one data integration through the manager from DataIntegrationManagerFactory, after the
 * test program is started once for the class, then reads it back three ways: by GUID, by type
 * handle and in the full list.
 */
package blackboard.platform.dataintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data-integration manager (found through the extension registry) saves an integration
 * in data_intgr and lists it.
 */
public class DataIntegrationManagerTest
{
  @BeforeClass
  public static void start()
  {
    TestProgram.start();
  }

  @Test
  public void savesAndListsAnIntegration() throws Exception
  {
    DataIntegrationManager mgr = DataIntegrationManagerFactory.getInstance();
    DataIntegration di = new DataIntegration();
    di.setName("Test feed");
    // The nanoTime suffix makes the type handle new on each run, so the lookup by type finds
    // exactly one integration even when earlier runs left rows behind.
    di.setTypeHandle("test.feed." + System.nanoTime());
    // values()[0] picks the first declared state; none of the assertions below look at the state.
    di.setIntegrationState(DataIntegration.IntegrationState.values()[0]);
    mgr.saveDataIntegration(di);

    assertEquals("Test feed", mgr.loadByGuid(di.getGuid()).getName());
    assertEquals(1, mgr.loadDataIntegrationsByType(di.getTypeHandle()).size());
    assertTrue(mgr.loadAllDataIntegrations().stream().anyMatch(d -> d.getId().equals(di.getId())));
  }
}
