package blackboard.platform.cloud;

import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * Tells whether this installation runs in the cloud, where static content is served from the CDN.
 */
public interface CloudManager
{
  /** bb-config key that turns cloud serving on ("true"); off when unset. */
  public static final String CLOUD_ENABLED_KEY = "bbconfig.cloud.enabled";

  public boolean isCloudEnabled();

  public static final class Factory
  {
    /**
     * A single anonymous instance is shared by all callers.
     */
    private static final CloudManager INSTANCE = new CloudManager()
    {
      public boolean isCloudEnabled()
      {
        // Only "true", in any case, turns cloud serving on. Any other value, or no value, means
        // off.
        return Boolean.parseBoolean( ConfigurationServiceFactory.getInstance().getBbProperty( CLOUD_ENABLED_KEY, "false" ) );
      }
    };

    private Factory()
    {
    }

    public static CloudManager getInstance()
    {
      return INSTANCE;
    }
  }
}
