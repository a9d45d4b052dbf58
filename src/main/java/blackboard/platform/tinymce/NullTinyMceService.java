/*
 * Fallback TinyMceService that TinyMceServiceFactory returns when no extension is registered. It
 * reports every feature flag as off, returns empty strings for URLs and paths, hands string inputs
 * back unchanged, and does nothing on image removal.
 */
package blackboard.platform.tinymce;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class NullTinyMceService implements TinyMceService
{

  public boolean isAvailable()
  {
    return false;
  }

  public String getBaseUrl()
  {
    return "";
  }

  public Properties generateTinyMceConfig(Map<String, Object> param)
  {
    Properties p = new Properties();
    // The map is copied as is, and values that are not Strings are kept, but getProperty returns
    // null for them.
    p.putAll(param);
    return p;
  }

  public boolean isAutoValidateHtmlOn()
  {
    return false;
  }

  public boolean isSpellCheckOn()
  {
    return false;
  }

  public String getImageForMathml(String params)
  {
    return params;
  }

  public String updateWirisMathmlWithoutImage(String params)
  {
    return params;
  }

  public String getLightboxUrl()
  {
    return "";
  }

  public void removeMathmlImageFileFromCS(String oldParam, String newParam) 
  {

  }

  public String getWirisCodebasePath()
  {
    return "";
  }

  public String convertToWirisMathml(String params)
  {
    return params;
  }

  public String generateImageForMathml(String params, HttpServletRequest request)
  {
    return params;
  }

  public String getLocalizedString(String key) {
    return key;
  } 

}
