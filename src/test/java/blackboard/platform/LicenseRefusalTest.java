/*
 * Starts the program and expects an empty licence list, BASIC_LEARNING to be unavailable, and
 * checkAvailability to throw.
 */
package blackboard.platform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * With no licence file the licence manager has no licences and every check refuses.
 */
public class LicenseRefusalTest
{
  @Test
  public void everyCheckRefusesWithoutALicence()
  {
    TestProgram.start();
    LicenseManager lm = LicenseManagerFactory.getInstance();
    assertTrue( lm.listLicenses().length == 0 );
    assertFalse( LicenseComponent.BASIC_LEARNING.isAvailable() );
    try
    {
      LicenseComponent.BASIC_LEARNING.checkAvailability();
      fail();
    }
    catch ( RuntimeBbServiceException e )
    {
      // The refusal comes wrapped, so its cause is what gets checked.
      assertTrue( e.getCause() instanceof LicenseNotFoundException );
    }
  }
}
