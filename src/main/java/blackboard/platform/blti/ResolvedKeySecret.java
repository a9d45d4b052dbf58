package blackboard.platform.blti;

/**
 * The consumer key and secret found for an LTI link or placement.
 */
public class ResolvedKeySecret
{
  /**
   * Both fields are final, so a resolved pair never changes after it is built.
   */
  private final String _key;
  private final String _secret;

  public ResolvedKeySecret(String key, String secret)
  {
    _key = key;
    _secret = secret;
  }

  public String getKey()
  {
    return _key;
  }

  public String getSecret()
  {
    return _secret;
  }
}
