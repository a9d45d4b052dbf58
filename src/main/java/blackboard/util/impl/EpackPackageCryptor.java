package blackboard.util.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.PackageCryptor;

/**
 * Decrypts and encrypts e-Pack packages ({@link PackageCryptor.Type#WEBCT_EPACK}). The key is a bb-config setting
 * (<code>bbconfig.package.key.epack</code>); without it the archives cannot be read.
 */
public class EpackPackageCryptor extends PackageCryptor
{
  public static final String KEY_PROPERTY = "bbconfig.package.key.epack";

  @Override
  protected String getKey()
  {
    // Looked up through the configuration service on every call; this object keeps no copy of the
    // key.
    return ConfigurationServiceFactory.getInstance().getBbProperty( KEY_PROPERTY );
  }
}
