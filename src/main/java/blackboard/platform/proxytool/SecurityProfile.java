package blackboard.platform.proxytool;

import java.util.Map;

/**
 * Base interface designed to make swapping out various security methods
 * easier.
 */
public interface SecurityProfile
{

  /**
   * Lets callers pick a profile by the scheme name it accepts.
   */
  public boolean supportsSecurityScheme(String scheme);

  /**
   * Generate an authentication token per the specs of the profile.
   *
   * @param map  key/value pairs that will make up the data that will be tokenized
   * @param args the arguments to be passed to the method
   * @return  the authentication token.
   */
  public String generateMACAuthenticationToken(Map<String, String> map, SecurityProfileArgs args);

  /**
   * Works like the MAC token method but for webservice parameters; the args are opaque to callers.
   */
  public String generateWebserviceAuthenticationToken(Map<String, String> wsparams, SecurityProfileArgs args);



}
