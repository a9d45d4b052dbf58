/*
 * Holds the process-wide CryptoAlgorithm used for user passwords and routes encoding, staleness
 * checks and re-hashing through it. The active instance lives in one static field that callers
 * read and replace through the synchronized accessors. loadSettings builds the class named in the
 * system registry reflectively and lets it load its own settings before installing it;
 * saveSettings writes the class name and then asks the instance to save its settings. After a
 * login, resaveCredentialsIfNecessary re-hashes the plaintext when the stored hash was made with
 * other settings.
 */
package blackboard.platform.security.algorithm;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.impl.SecurityAuthenticationLogger;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbAuthenticationFailedException;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CryptoAlgorithmManager
{
  private static final String REGISTRY_CRYPTO_ALGORITHM = "blackboard.secure.auth.crypto.algorithm";
  /**
   * Default until loadSettings installs the class named in the registry; swapped as a whole by
   * setCryptoAlgorithm.
   */
  private static CryptoAlgorithm ALGORITHM = new SaltedSHAAlgorithm();

  public static synchronized CryptoAlgorithm getCryptoAlgorithm()
  {
    return ALGORITHM;
  }

  public static String encodePassword(String password)
    throws Exception
  {
    return getCryptoAlgorithm().encode(password);
  }

  /**
   * Returns the replaced instance, letting a caller put it back afterwards.
   */
  public static synchronized CryptoAlgorithm setCryptoAlgorithm(CryptoAlgorithm newAlgo)
  {
    CryptoAlgorithm previous = ALGORITHM;
    ALGORITHM = newAlgo;
    return previous;
  }

  /**
   * The plaintext is not checked here: whatever the caller passes becomes the new stored hash when
   * the old one is stale.
   */
  public static void resaveCredentialsIfNecessary(User user, String password)
    throws BbAuthenticationFailedException
  {
    if (!isCurrent(user.getPassword()))
      saveUserPassword(user, password);
  }

  public static boolean isCurrent(String password)
  {
    return getCryptoAlgorithm().isUsingCurrentSettings(password);
  }

  /**
   * The migration is logged with a null error on success and with the exception on failure.
   */
  public static void saveUserPassword(User user, String password)
    throws BbAuthenticationFailedException
  {
    try
    {
      String hash = getCryptoAlgorithm().encode(password);

      user.setPassword(hash);

      UserDbPersister.Default.getInstance().persist(user);

      SecurityAuthenticationLogger.getInstance().logUserPasswordMigrated(
        null, user, null);
    }
    catch (Exception e)
    {
      SecurityAuthenticationLogger.getInstance().logUserPasswordMigrated(null, user, e);

      LogServiceFactory.getInstance().logWarning("Error updating stored credentials for " + user
        .getUserName(), e);
      // Failures from encoding or persisting all reach the caller as an authentication failure
      // with the localized general message; if persisting fails, the in-memory user already holds
      // the new hash.
      throw new BbAuthenticationFailedException(
        SecurityUtil.getBundle().getString("auth.impl.general.error"), e);
    }
  }

  public static List<String> getSaltingAlgorithms()
  {
    return getAlgorithms("KeyGenerator.");
  }

  public static List<String> getHashingAlgorithms()
  {
    return getAlgorithms("MessageDigest.");
  }

  public static List<String> getStretchAlgorithms()
  {
    return getAlgorithms("SecretKeyFactory.");
  }

  /**
   * Provider keys have the form "Type.Name", so the prefix "MessageDigest." turns
   * "MessageDigest.SHA-256" into "SHA-256". Names offered by several providers appear once per
   * provider, and the list is sorted.
   */
  private static List<String> getAlgorithms(String type)
  {
    List<String> results = new ArrayList<>();

    Provider[] providers = Security.getProviders();
    for (Provider p : providers)
    {
      for (Object key : p.keySet())
        if ((key instanceof String))
        {
          String str = (String)key;
          if ((null != str) && (str.startsWith(type)))
            results.add(str.substring(type.length()));
        }
    }
    Collections.sort(results);

    return results;
  }

  public static void loadSettings()
  {
    // Defaults to the current instance's class name, so with no registry entry a fresh instance of
    // the same class is built.
    String crypto = SystemRegistryUtil.getString(
      "blackboard.secure.auth.crypto.algorithm", getCryptoName());
    try
    {
      CryptoAlgorithm algo = getCryptoAlgorithm(crypto);
      setCryptoAlgorithm(algo);
    }
    catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
    {
      // The existing instance stays installed when reflection fails.
      LogServiceFactory.getInstance().logError("Error loading configured crypto class: " + crypto, e);
    }
  }

  /**
   * Needs a public no-argument constructor; loadSettings runs on the new instance before it is
   * returned.
   */
  public static CryptoAlgorithm getCryptoAlgorithm(String crypto)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    Class<?> clazz = Class.forName(crypto);

    CryptoAlgorithm algo = (CryptoAlgorithm)clazz.newInstance();
    algo.loadSettings();
    return algo;
  }

  public static void saveSettings()
  {
    SystemRegistryUtil.setString("blackboard.secure.auth.crypto.algorithm", getCryptoName());

    getCryptoAlgorithm().saveSettings();
  }

  /**
   * loadSettings feeds this name back to Class.forName; for a top-level class the canonical name
   * is one forName accepts.
   */
  private static String getCryptoName()
  {
    return getCryptoAlgorithm().getClass().getCanonicalName();
  }
}
