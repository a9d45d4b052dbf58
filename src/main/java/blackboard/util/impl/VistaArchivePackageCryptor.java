package blackboard.util.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.PackageCryptor;

/**
 * Decrypts and encrypts Vista archives ({@link PackageCryptor.Type#VISTA_ARCHIVE}). The key is a bb-config setting
 * (<code>bbconfig.package.key.vista</code>); without it the archives cannot be read.
 */
public class VistaArchivePackageCryptor extends PackageCryptor
{
  public static final String KEY_PROPERTY = "bbconfig.package.key.vista";

  @Override
  protected String getKey()
  {
    // The key is fetched from the configuration service each time it is needed and is not held in
    // this object.
    return ConfigurationServiceFactory.getInstance().getBbProperty( KEY_PROPERTY );
  }
}
