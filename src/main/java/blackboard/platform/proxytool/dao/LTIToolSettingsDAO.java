/*
 * Reads, writes and deletes LTI tool settings at three scopes by delegating each call to
 * ToolSettingsDAO with a scope, a scope id, a vendor code and the tool proxy GUID. Callers pass
 * only ids, keys and values, and every operation first derives the vendor code by loading the tool
 * proxy for the GUID and parsing its product-instance JSON. System scope uses the GUID itself as
 * the scope id, Course scope uses a course id and Content scope uses a content id. The two DAOs
 * are fetched once in the constructor and shared by every call.
 */
package blackboard.platform.proxytool.dao;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIToolProxy;
import blackboard.persist.blti.LTIToolProxyDAO;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LTIToolSettingsDAO {

  /**
   * Loads the tool proxy record whose product-instance JSON supplies the vendor code.
   */
  private LTIToolProxyDAO tp;
  /**
   * Stores the settings; every save, load and delete here ends in one of its calls.
   */
  private ToolSettingsDAO ts;

  /**
   * The shared instance is built when the class is initialised, so both DAO factories the
   * constructor calls must be usable by then.
   */
  public static final IFactory<LTIToolSettingsDAO> Factory = SingletonFactory.getFactory(new LTIToolSettingsDAO());

  /** Constructor */
  public LTIToolSettingsDAO() {
    tp = LTIToolProxyDAO.Factory.getInstance();
    ts = ToolSettingsDAO.Factory.getInstance();
  }

  /**
   * Walks product_info, then product_family, then vendor, then code in the proxy's JSON; for
   * example {"product_info":{"product_family":{"vendor":{"code":"v1"}}}} gives "v1". A missing key
   * yields null from get and then a NullPointerException on the next step, a non-object level
   * gives a ClassCastException, and unparsable text gives a parse exception.
   */
  private String getVendorCode(String toolProxyGuid) {
    try {
      LTIToolProxy toolProxy = tp.loadByToolProxyGuid(toolProxyGuid);
      Object obj = new JSONParser().parse(toolProxy.getTpProductInstanceJson());
      JSONObject json = (JSONObject) obj;
      JSONObject prod_info = (JSONObject) json.get("product_info");
      JSONObject prodFamily = (JSONObject) prod_info.get("product_family");
      JSONObject prodFamily_vendor = (JSONObject) prodFamily.get("vendor");
      // toString turns a non-string code into text, so a numeric code 42 becomes "42".
      String vendor = prodFamily_vendor.get("code").toString();
      return vendor;
    } catch (Exception pe) {
      // Every failure is rethrown unchecked, so the public methods declare no exceptions but fail
      // outright when the vendor code can't be found.
      throw new RuntimeException(pe);
    }
  }

  /*-------------------------------------------------------------------------------------
   * Tool Proxy (System scope)
   */

  // Save single tool proxy setting
  public boolean saveToolProxySetting(String toolProxyGuid, String key,
                                      String value) {
    // The GUID fills both the scope id and the tool proxy position, since a system setting belongs
    // to the proxy itself.
    return ts.saveSetting(ToolSettingsDAO.ToolSettingScope.System, toolProxyGuid, getVendorCode(toolProxyGuid), toolProxyGuid, key, value);
  }

  // Save course-specific setting
  public boolean saveCourseSetting(String courseId, String toolProxyGuid, String key,
                                   String value) {
    return ts.saveSetting(ToolSettingsDAO.ToolSettingScope.Course, courseId, getVendorCode(toolProxyGuid), toolProxyGuid, key, value);
  }

  // Save content setting
  public boolean saveContentSetting(String contentId, String toolProxyGuid, String key,
                                    String value) {
    return ts.saveSetting(ToolSettingsDAO.ToolSettingScope.Content, contentId, getVendorCode(toolProxyGuid), toolProxyGuid, key, value);
  }

  // Save multiple tool proxy settings
  public boolean saveToolProxySettings(String toolProxyGuid, Map<String, String> map) {
    // The bulk savers take the GUID first and the course or content id second, the reverse of the
    // single-setting savers, so a swap here writes under the wrong ids.
    return saveSettings(ToolSettingsDAO.ToolSettingScope.System, toolProxyGuid, toolProxyGuid, map);
  }

  // Save multiple course-specific settings
  public boolean saveCourseSettings(String toolProxyGuid, String courseId, Map<String, String> map) {
    return saveSettings(ToolSettingsDAO.ToolSettingScope.Course, courseId, toolProxyGuid, map);
  }

  // Save multiple content settings
  public boolean saveContentSettings(String toolProxyGuid, String contentId, Map<String, String> map) {
    return saveSettings(ToolSettingsDAO.ToolSettingScope.Content, contentId, toolProxyGuid, map);
  }

  // Save multiple settings for scope
  private boolean saveSettings(ToolSettingsDAO.ToolSettingScope scope, String id, String toolProxyGuid, Map<String, String> map) {
    // consult the hash, write it into the tool settings table
    for (Map.Entry<String, String> entry : map.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      // The vendor code is derived again for each entry, so a map of n entries loads and parses
      // the proxy n times; an empty map makes no calls.
      ts.saveSetting(scope, id, getVendorCode(toolProxyGuid), toolProxyGuid, key, value);
    }
    // The result of each individual save is not checked; true is returned once the loop ends,
    // while an exception in any step stops the loop with earlier entries already written.
    return true;

  }

  // Load single tool proxy setting
  public String loadToolProxySetting(String toolProxyGuid, String key) {
    // Whatever ToolSettingsDAO.loadSetting returns for the key is passed straight back unchanged.
    return ts.loadSetting(ToolSettingsDAO.ToolSettingScope.System, toolProxyGuid, getVendorCode(toolProxyGuid), toolProxyGuid, key);
  }

  // Load course-specific setting
  public String loadCourseSetting(String courseId, String toolProxyGuid, String key) {
    return ts.loadSetting(ToolSettingsDAO.ToolSettingScope.Course, courseId, getVendorCode(toolProxyGuid), toolProxyGuid, key);
  }

  // Load content setting
  public String loadContentSetting(String contentId, String toolProxyGuid, String key) {
    return ts.loadSetting(ToolSettingsDAO.ToolSettingScope.Content, contentId, getVendorCode(toolProxyGuid), toolProxyGuid, key);
  }

  // Load multiple tool proxy settings
  public HashMap<String, String> loadToolProxySettings(String toolProxyGuid) {
    return ts.loadSettings(ToolSettingsDAO.ToolSettingScope.System, toolProxyGuid, getVendorCode(toolProxyGuid), toolProxyGuid);
  }

  // Load multiple course-specific settings
  public HashMap<String, String> loadCourseSettings(String courseId, String toolProxyGuid) {
    return ts.loadSettings(ToolSettingsDAO.ToolSettingScope.Course, courseId, getVendorCode(toolProxyGuid), toolProxyGuid);
  }

  // Load multiple content settings
  public HashMap<String, String> loadContentSettings(String contentId, String toolProxyGuid) {
    return ts.loadSettings(ToolSettingsDAO.ToolSettingScope.Content, contentId, getVendorCode(toolProxyGuid), toolProxyGuid);
  }

  // Delete single tool proxy setting
  public boolean deleteToolProxySetting(String toolProxyGuid, String key) {
    // Deletes take the same scope, id, vendor code and GUID tuple as saves, so a key is only
    // removed from the scope it was saved in.
    return ts.deleteSetting(ToolSettingsDAO.ToolSettingScope.System, toolProxyGuid, getVendorCode(toolProxyGuid), toolProxyGuid, key);
  }

  // Delete course-specific setting
  public boolean deleteCourseSetting(String courseId, String toolProxyGuid, String key) {
    return ts.deleteSetting(ToolSettingsDAO.ToolSettingScope.Course, courseId, getVendorCode(toolProxyGuid), toolProxyGuid, key);
  }

  // Delete content setting
  public boolean deleteContentSetting(String contentId, String toolProxyGuid, String key) {
    return ts.deleteSetting(ToolSettingsDAO.ToolSettingScope.Content, contentId, getVendorCode(toolProxyGuid), toolProxyGuid, key);
  }

}
