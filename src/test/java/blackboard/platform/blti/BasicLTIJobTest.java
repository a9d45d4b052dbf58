package blackboard.platform.blti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.platform.TestProgram;

import java.util.Map;

import org.junit.Test;

/**
 * Job 9: a tool provider's domain configuration and a placement are saved and read back, and the
 * launcher builds the signed LTI launch parameters.
 */
public class BasicLTIJobTest
{
  @Test
  public void domainAndPlacementAreSavedAndLaunchIsSigned() throws Exception
  {
    TestProgram.start();
    String domain = "tool" + System.nanoTime() + ".test";
    BasicLTIDomainConfigManager configs = BasicLTIDomainConfigManagerFactory.getInstance();
    BasicLTIDomainConfig config = configs.generateNewDefaultConfig();
    config.setStatus(BasicLTIDomainConfig.Status.Approved);
    BasicLTIDomainHost host = new BasicLTIDomainHost();
    host.setDomain(domain);
    config.setPrimaryHost(host);
    configs.save(config);
    assertEquals(config.getId(), configs.loadByDomain(domain).getId());

    BasicLTIPlacement placement = new BasicLTIPlacement();
    placement.setName("Quiz tool");
    placement.setHandle("quiz" + System.nanoTime());
    placement.setType(BasicLTIPlacement.Type.System);
    placement.setUrl("http://" + domain + "/launch");
    placement.setBasicLTIDomainConfigId(config.getId());
    placement.setAvailable(true);
    BasicLTIPlacementManager.Factory.getInstance().saveSystemPlacement(placement);
    BasicLTIPlacement loaded = BasicLTIPlacementManager.Factory.getInstance().loadByHandle(placement.getHandle());
    assertEquals("Quiz tool", loaded.getName());
    assertEquals(config.getId(), loaded.getBasicLTIDomainConfigId());

    Map<String, String> params = new BasicLTILauncher(loaded.getUrl(), "key", "secret", "link-1")
        .addResourceLinkInformation("Quiz", "A quiz").prepareParameters();
    assertEquals("link-1", params.get("resource_link_id"));
    assertEquals("key", params.get("oauth_consumer_key"));
    assertTrue(params.get("oauth_signature") != null && !params.get("oauth_signature").isEmpty());
  }
}
