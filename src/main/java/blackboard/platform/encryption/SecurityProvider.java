/*
 * Finds the JCE Provider that getSecurityProvider hands out, builds it once, and caches it. The
 * provider class name comes from the bbconfig.security.provider entry in bb-config.properties.
 * That file is found through the config path in the bbservices_config or ecomm_config_file system
 * property. With no path set, the class name falls back to DEFAULT_SECURITY_PROVIDER. Each caught
 * failure goes to logWarning and leaves the cached provider null.
 */
package blackboard.platform.encryption;

import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.BbSystemWrapper;
import blackboard.util.PropertiesUtil;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Provider;
import java.util.Properties;

public class SecurityProvider
{
    public static final String DEFAULT_SECURITY_PROVIDER =
        "org.bouncycastle.jce.provider.BouncyCastleProvider";
    /**
     * Cached log service. It stays null until LogServiceFactory first succeeds, so each warning
     * logged before then retries the lookup.
     */
    private static LogService _log = null;

  // Lazy initialization template for the security provider.
    private static final Supplier<Provider> PROVIDER_SUPPLIER =
    Suppliers.memoize(new Supplier<Provider>() {
    @Override
    public Provider get() {
      // Suppliers.memoize runs this body at most once and keeps its result, so a null left by a
      // failed lookup is returned on every later call without a retry.
      Provider provider = null;
      String configPath =
          System.getProperty("bbservices_config", null); //  BBServices config property.
      // bbservices_config wins when both properties are set; ecomm_config_file is read only when
      // it is absent.
      if (null == configPath)
      {
        configPath =
            System.getProperty("ecomm_config_file", null); //  Ecomm config property.
      }
      try
      {
        // With neither property set, no file is read and the default class name is used directly.
        String providerClassName = DEFAULT_SECURITY_PROVIDER;
        if (null != configPath)
        {
          // blackboard directory is found above the config file's directory.
          File bbDir = getBbRootDir(configPath);
          // 'bb-config.properties' is in blackboard/config/ directory.
          File configFile = new File(bbDir, "config" + File.separator +
                                      "bb-config.properties");
          // Thrown here so a missing bb-config.properties is reported by the FileNotFoundException
          // handler. That handler must come before the IOException handler because it catches a
          // subclass.
          if (!configFile.exists())
          {
            throw new FileNotFoundException(configFile.toString());
          }
          Properties bbProps = PropertiesUtil.loadFromFile(configFile);
          // A file without this key also yields the default provider class.
          providerClassName = bbProps.getProperty("bbconfig.security.provider",
                                                  DEFAULT_SECURITY_PROVIDER);
        }
        // Reflection needs the named class to have an accessible no-argument constructor; when
        // that fails, the handlers below catch it and provider stays null.
        provider =
            (Provider)Class.forName(providerClassName).newInstance();
      }
      catch (FileNotFoundException fnfe)
      {
        logWarning("Unable to find configuration file " + configPath, fnfe);
      }
      catch (IOException ioe)
      {
        logWarning("Unable to read configuration file " + configPath, ioe);
      }
      catch (InstantiationException ie)
      {
        logWarning("Unable to instantiate security provider.", ie);
      }
      catch (IllegalAccessException accessEx)
      {
        logWarning("Definition of specified class/constructor not available.",
                   accessEx);
      }
      catch (ClassNotFoundException classNotFoundEx)
      {
        logWarning("Unable to locate the specified security provider implementation class.",
                   classNotFoundEx);
      }
      return provider;
    }});

    public static Provider getSecurityProvider()
    {
        return PROVIDER_SUPPLIER.get();
    }

    private static void logWarning(String s, Throwable t)
    {
        if (null == _log)
        {
            // A failure here means the log service is not ready yet, so _log stays null and the
            // message goes to standard error instead.
            try
            {
                _log = LogServiceFactory.getInstance();
            }
            catch (RuntimeBbServiceException ex)
            {
                // If this is thrown, then log service is not ready yet.
            }
        }
        if (null != _log)
        {
            _log.logWarning(s, t);
        }
        else
        {
            /*
             * Log service not ready yet. Just output warning to standard error
             * so that is not swallowed.
             */
            BbSystemWrapper.logError(s);
            t.printStackTrace(System.err);
        }
    }

    /**
     * Pass in the absolute path of the file in the config directory
     * of your installation.
     * 
     * This method will return the absolute path of the blackboard root directory.
     */
    private static File getBbRootDir(String configFile) throws IOException,
                                                               FileNotFoundException
    {
        File f = new File(configFile).getAbsoluteFile();
        if (!f.canRead())
            throw new IOException("Cannot read config file: "
                                      + f.getAbsolutePath());

        // The search starts two levels above the config file. For example,
        // /opt/blackboard/config/x.properties gives /opt/blackboard, whose name matches at once.
        File root = f.getParentFile().getParentFile();
        // The name check ignores case, so a directory named Blackboard also qualifies. Walking
        // past the filesystem root makes root null and ends the loop.
        while (null != root &&
               !root.getName().equalsIgnoreCase("blackboard"))
            root = root.getParentFile();

        if (null != root && root.exists())
            return root;

        throw new IOException("Configuration error: " + f.getAbsolutePath()
                                  + " is not under blackboard directory");
    }
    
}
