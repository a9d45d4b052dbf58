/*
 * Persists and restores the four PBKDF2 parameters in the system registry for subclasses that
 * expose them through the abstract getters and accept them through updateSettings. loadSettings
 * reads each key with the subclass's current value as the default, then hands all four to
 * updateSettings in one call. saveSettings writes the same four keys as strings, in the form
 * loadSettings parses back.
 */
package blackboard.platform.security.algorithm;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.log.LogServiceFactory;

import java.security.NoSuchAlgorithmException;

public abstract class PBKDF2AlgorithmManager extends BaseCryptoAlgorithm
{
  private static final String REGISTRY_SALTING_ALGORITHM = "blackboard.secure.auth.pbkdf2.salting.algorithm";
  private static final String REGISTRY_STRETCH_ALGORITHM = "blackboard.secure.auth.pbkdf2.stretch.algorithm";
  private static final String REGISTRY_HASH_LENGTH = "blackboard.secure.auth.pbkdf2.hash.length";
  private static final String REGISTRY_ITERATIONS = "blackboard.secure.auth.pbkdf2.iterations";

  abstract String getSaltingAlgorithm();

  abstract String getStretchAlgorithm();

  abstract int getHashLength();

  abstract int getIterations();

  abstract void updateSettings(String saltingAlgorithm, String stretchAlgorithm, int hashLength, int iterations)
    throws NoSuchAlgorithmException, InstantiationException, ValidationException;

  @Override
  public void loadSettings()
  {
    // Defaults are the current values, so a missing key leaves that parameter unchanged.
    String salting = SystemRegistryUtil.getString(
      "blackboard.secure.auth.pbkdf2.salting.algorithm", getSaltingAlgorithm());

    String stretch = SystemRegistryUtil.getString(
      "blackboard.secure.auth.pbkdf2.stretch.algorithm", getStretchAlgorithm());

    String strLength = SystemRegistryUtil.getString(
      "blackboard.secure.auth.pbkdf2.hash.length", 
      Integer.toString(getHashLength()));

    String strIter = SystemRegistryUtil.getString(
      "blackboard.secure.auth.pbkdf2.iterations", 
      Integer.toString(getIterations()));
    try
    {
      // A non-numeric registry value throws here, before updateSettings, so the subclass keeps
      // every current setting.
      int length = Integer.parseInt(strLength);
      int iter = Integer.parseInt(strIter);

      updateSettings(salting, stretch, length, iter);
    }
    catch (Exception e)
    {
      // Parse and update errors are logged and do not propagate to the caller.
      LogServiceFactory.getInstance().logError("Error updating PBKDF2 settings", e);
    }
  }

  /**
   * Integers are stored as decimal strings, matching the Integer.parseInt calls in loadSettings.
   */
  @Override
  public void saveSettings()
  {
    SystemRegistryUtil.setString("blackboard.secure.auth.pbkdf2.salting.algorithm", 
      getSaltingAlgorithm());
    SystemRegistryUtil.setString("blackboard.secure.auth.pbkdf2.stretch.algorithm", 
      getStretchAlgorithm());
    SystemRegistryUtil.setString("blackboard.secure.auth.pbkdf2.hash.length", 
      Integer.toString(getHashLength()));
    SystemRegistryUtil.setString("blackboard.secure.auth.pbkdf2.iterations", 
      Integer.toString(getIterations()));
  }
}
