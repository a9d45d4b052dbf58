package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.impl.LicenseManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@PublicAPI
public class LicenseManagerFactory
{

  /**
   * Returns the shared service instance held by BbServiceManager, not a new manager.
   */
  public static final LicenseManager getInstance()
  {
    return BbServiceManager.getLicenseManager();
  }

  /**
   * Validation is on by default.
   */
  public static final LicenseManager newInstance(File licenseFile)
  throws InitializationException
  {
    return newInstance(licenseFile, true);
  }

  /**
   * A missing file is not an error: a null stream is passed on. A file that exists but cannot be
   * read throws at once.
   */
  public static final LicenseManager newInstance(File licenseFile, boolean validate)
    throws InitializationException
  {
    InputStream licenseStream = null;
    
    // if file doesn't exist, pass along a null InputStream - don't throw exception
    if (licenseFile.exists())
    {
      // if the file exists but can't be read, throw exception
      if (!licenseFile.canRead())
      {
        throw new InitializationException("Bad license file: " +
                                          licenseFile.getAbsolutePath());
      }
      
      try
      {
        // The stream is not closed here. It is handed on to newInstance(InputStream, boolean).
        licenseStream= new FileInputStream(licenseFile);
      }
      catch (IOException e)
      {
        throw new InitializationException("Exception while parsing license file: " +
                                          licenseFile.getAbsolutePath(), e);
      }
    } 
    
    return newInstance(licenseStream, validate);
  }

  public static final LicenseManager newInstance(InputStream licenseStream, boolean validate)
    throws InitializationException
  {
    // The validate flag is passed straight to the implementation.
    return new LicenseManagerImpl(licenseStream, validate);
  }

  /**
   * Create LicenseManager.
   *          
   * @param productName the full name for the product.
   * @param clientId the client who is licensed to use the product.
   * @param productOwnedId an ID identifying the installation.
   * @param licenses the licenses.
   * @param key the license manager key.
   * @param createdDate the creation time.
   */
  public static final LicenseManager newInstance(String productName,
                                                 String clientId,
                                                 String productOwnedId,
                                                 License[] licenses,
                                                 String key,
                                                 String createdDate)
  {
    // Builds from explicit values. This overload takes no validate flag.
    return new LicenseManagerImpl(productName, clientId, productOwnedId, licenses, key, createdDate);
  }

  /**
   * @deprecated Use {@link #newInstance(String, String, String, License[], String, String)} instead
   */
  @Deprecated
  public static final LicenseManager newInstance(String productName,
      String clientId,
      String productOwnedId,
      License[] licenses,
      String key)
  {
    // The creation time is always null here.
    return new LicenseManagerImpl(productName, clientId, productOwnedId, licenses, key, null);
  }
}
