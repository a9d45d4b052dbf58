package blackboard.platform.config;

import blackboard.base.InitializationException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbLocale;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The system configuration: the service config and <code>config/bb-config.properties</code> of the
 * home directory, the home and shared content directories and custom property files.
 */
@PublicAPI
public interface ConfigurationService extends CorePlatformService, SingletonService
{
  /**
   * Called by the service manager instead of serviceInit: sets the home directory and loads the
   * configuration on top of the given service properties.
   */
  public void configServiceInit( File blackboardRootDir, Properties bbServicesProps ) throws InitializationException;

  public Properties getBbProperties();

  public String getBbProperty( String key );

  /**
   * Gives defaultIfNotFound when the key is not set.
   */
  public String getBbProperty( String key, String defaultIfNotFound );

  public String getDefaultEncoding();

  public File getBlackboardDir();

  public File getSharedContentDir();

  public File getSystemThemesDir();

  public File getLocaleDir( boolean isEditable );

  public File getLocaleDir( String localeCode );

  public File getLocaleDir( BbLocale locale );

  public File resolveFile( String relativePath ) throws InitializationException;

  /**
   * With bMustExist true, a file that is not there is reported as InitializationException.
   */
  public File resolveFile( String relativePath, boolean bMustExist ) throws InitializationException;

  public File resolveSharedFile( String relativePath, boolean bMustExist ) throws InitializationException;

  public File getTempDir() throws IOException;

  public File createTempFile() throws IOException;

  public File getConfiguredFile( String propertyName, boolean mustExist ) throws InitializationException;

  /**
   * A single property can name several files.
   */
  public File[] getConfiguredFiles( String propertyName, boolean mustExist ) throws InitializationException;

  /**
   * Registers the file under configName, and getCustomProperties reads it back by that name.
   */
  public void addCustomProperties( String configName, File customConfigFile, boolean mustExist )
      throws InitializationException;

  /**
   * With mustExist true, an unknown configName or file is reported as InitializationException.
   */
  public Properties getCustomProperties( String configName, boolean mustExist ) throws InitializationException;
}
