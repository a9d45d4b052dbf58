package blackboard.platform.tinymce;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Service to retrieve TinyMce related configuration settings
 */
public interface TinyMceService {

  /**
   * Key name shared by implementations for the TinyMCE setting.
   */
  public static final String TINYMCE_SETTING = "TINYMCE_SETTING";
  
  /**
   * Flag to indicate if tinymce is available to use for html editing.
   * @return boolean
   * @deprecated
   */
  @Deprecated
  public boolean isAvailable();

  /**
   * Base url for tinymce
   * @return String
   */
  public String getBaseUrl();

  /**
   * return tinymce related configuration settings
   * 
   * @param map
   * @return Properties
   * @throws Exception
   */
  public Properties generateTinyMceConfig(Map<String, Object> map) throws Exception;

  /**
   * Flag to indicate if auto html validate should be on for all html editors by default
   * 
   * @return boolean
   */
  public boolean isAutoValidateHtmlOn();

  /**
   * Flag to indicate if spell check should be on for all html editors by default
   * 
   * @return boolean
   */
  public boolean isSpellCheckOn();

  /**
   * Create image to represent a given mathml.
   * 
   * @param params
   * @return String
   */
  public String getImageForMathml(String params);

  /**
   * It will set the value as attribute data-mathml in the html tag for mathml and set value of src to empty
   * 
   * @param params
   */
  public String updateWirisMathmlWithoutImage(String params);
  
  /**
   * Fancy image with enlargement capability
   * 
   * @return String
   */
  public String getLightboxUrl();
  
  /**
   * This method will check if Mathml is updated in the content, it will delete image file for the mathml from CS and also remove image url from the html. 
   * 
   * @param oldParam
   * @param newParam
   */
  public void removeMathmlImageFileFromCS(String oldParam, String newParam);


  /**
   * Get the initial codebase path for tiny mce, context specific path
   * @throws Exception
   * @deprecated
   */
  @Deprecated
  public String getWirisCodebasePath() throws Exception;
  
  /**
   * Converts the mathml in the given html to the wiris format.
   * @param params
   */
  public String convertToWirisMathml(String params);

  /**
   * Generates image for wiris mathml and returns the modified html
   * @param htmlData
   * @param request
   */
  public String generateImageForMathml(String htmlData, HttpServletRequest request);

  /**
   * Returns the localized string for the given string.
   * 
   * @param englishString
   */
  public String getLocalizedString(String englishString);
}
