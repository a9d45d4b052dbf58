/*
 * Builds a file filter configuration for an extension by loading the properties file named in the
 * extension's "properties" setting and passing the loaded values to FileFilterConfigurationImpl.
 */
package blackboard.platform.security.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;
import blackboard.platform.security.FileFilterConfiguration;
import blackboard.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class FileFilterConfigurationFactory implements ExtensionFactory<FileFilterConfiguration>
{

  public FileFilterConfiguration newInstance(Extension extension) throws Exception
  {
    String propertyFile = extension.getProperties().getProperty("properties");
    File file = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), propertyFile);
    Properties properties = new Properties();
    
    InputStream fis = null;
    
    try
    {
      // A file with that relative name under the Blackboard directory takes precedence; otherwise
      // the same name is looked up as a classpath resource.
      if (!file.exists())
        fis = FileFilterConfigurationFactory.class.getClassLoader().getResourceAsStream(propertyFile);
      else
        fis = new FileInputStream(file);
      properties.load(fis);
    }
    finally 
    {
      IOUtil.silentClose(fis);
    }
    
    fis.close();
    return new FileFilterConfigurationImpl(properties);
  }
}
