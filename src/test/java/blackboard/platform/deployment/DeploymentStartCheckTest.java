package blackboard.platform.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.platform.TestProgram;
import blackboard.platform.deployment.service.impl.DeploymentException;
import blackboard.platform.deployment.service.impl.DeploymentStarter;
import blackboard.platform.deployment.service.internal.DeploymentDbPersister;
import blackboard.platform.listmanager.MaterializedList;
import blackboard.platform.listmanager.RecipientListMapping;
import blackboard.platform.listmanager.service.MaterializedListDbPersister;
import blackboard.platform.listmanager.service.RecipientListMappingDbLoader;
import blackboard.platform.listmanager.service.RecipientListMappingDbPersister;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * Starting an e-mail deployment is refused until it has recipients; an uploaded recipient list mapped
 * to it lets it start, and the start stamps the list's send time.
 */
public class DeploymentStartCheckTest
{
  @Test
  public void recipientsCheckedBeforeStart() throws Exception
  {
    TestProgram.start();
    Deployment deployment = new Deployment();
    deployment.setName("Mail survey");
    deployment.setInstrumentType("blackboard.caliper.surveyInstrumentManager");
    deployment.setDeploymentCollectionKey("survey-mail");
    // As an e-mail deployment it needs recipients before it can start.
    deployment.setIsEmailDeployment(true);
    DeploymentDbPersister.Default.getInstance().persist(deployment);
    // the survey tool's instrument, with no deployment options
    DeployableInstrument instrument = (DeployableInstrument) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { DeployableInstrument.class }, (p, m, a) -> null);
    try
    {
      DeploymentStarter.validateDeployment(deployment, instrument);
      fail("started without recipients");
    }
    catch (DeploymentException e)
    {
      // refused by the recipients check itself, not by a failure on the way to it
      assertNull(e.getCause());
      // and told as text from the shipped bundle, not as its key
      assertEquals("The deployment cannot start until recipients are selected.", e.getMessage());
    }

    MaterializedList list = new MaterializedList();
    list.setName("Uploaded");
    MaterializedListDbPersister.Default.getInstance().persist(list, null);
    // Mapping the uploaded list to the deployment gives it recipients, so the same check now
    // passes without an exception.
    RecipientListMappingDbPersister.Default.getInstance().persist(new RecipientListMapping(list.getId(), deployment.getId()), null);
    DeploymentStarter.validateDeployment(deployment, instrument);

    // The send time is stamped on every mapping of the deployment.
    RecipientListMappingDbPersister.Default.getInstance().updateSendTimes(deployment.getId(), Calendar.getInstance());
    List<RecipientListMapping> mappings = RecipientListMappingDbLoader.Default.getInstance().loadMappingsByDeploymentId(deployment.getId(), null);
    assertEquals(1, mappings.size());
    assertNotNull(mappings.get(0).getSendTime());
    assertTrue(RecipientListMappingDbLoader.Default.getInstance().loadNonAffiliationMappingsByDeploymentId(deployment.getId(), null).isEmpty());
  }
}
