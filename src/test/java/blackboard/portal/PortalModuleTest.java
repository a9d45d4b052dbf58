package blackboard.portal;

import static org.junit.Assert.assertEquals;

import blackboard.platform.TestProgram;
import blackboard.platform.module.ModuleManagerFactory;
import blackboard.portal.data.Module;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.servlet.PortalUtil;

import org.junit.Test;

/**
 * A portal module is saved through the module manager, and the contents its view shows (its
 * extra info) are kept and read back.
 */
public class PortalModuleTest
{
  @Test
  public void moduleSavedAndViewContentsKept() throws Exception
  {
    TestProgram.start();
    String extRef = "test.campus.news." + System.nanoTime();
    Module module = new Module();
    module.setTitle("Campus news");
    module.setExtRef(extRef);
    module.setModuleTypeExtRef("html");
    module.setEnabledInd(true);
    ModuleManagerFactory.getInstance().saveModule(module);

    PortalExtraInfo pei = PortalUtil.loadPortalExtraInfo(module.getId(), null);
    pei.getExtraInfo().setValue("body", "<p>Hello</p>");
    PortalUtil.savePortalExtraInfo(pei);

    Module loaded = ModuleDbLoader.Default.getInstance().loadByExtRef(extRef);
    assertEquals("Campus news", loaded.getPersistentTitle());
    assertEquals("<p>Hello</p>", PortalUtil.loadPortalExtraInfo(loaded.getId(), null).getExtraInfo().getValue("body"));
  }
}
