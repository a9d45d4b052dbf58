package blackboard.portal.external;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.portal.data.ExtraInfo;
import blackboard.portal.data.Module;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.PortalExtraInfoDbLoader;
import blackboard.portal.servlet.PortalRequestContext;
import blackboard.portal.servlet.PortalUtil;

import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Provides a convenient way to store and retrieve custom module data in the ExtraInfo PortalExtraInfo object.
 */

@PublicAPI
public final class CustomData
{
  /**
   * Null only until a factory method assigns it; the accessors other than getKeySet dereference it
   * without a check.
   */
  private PortalExtraInfo _pei = null;

  // Constructor
  private CustomData()
  {
  }

  // Constructor
  // @param pei PortalExtraInfo data
  private CustomData(PortalExtraInfo pei)
  {
    _pei = pei;
  }

  /**
   * Gets the module data for the specified moduleId and portalViewerId.
   * 
   * @param moduleId Id
   * @param portalViewerId Id
   * 
   * @return CustomData CustomData
   * 
   * @throws PersistenceException
   */
  public static CustomData getCustomData(Id moduleId, Id portalViewerId) throws PersistenceException
  {
    // Loads by the explicit viewer id given, unlike getModuleData, which looks up the module-level
    // record with a null viewer.
    PortalExtraInfo pei = PortalUtil.loadPortalExtraInfo(moduleId, portalViewerId);
    return new CustomData(pei);
  }

  /**
   * Gets the module data for the JSP module.
   * 
   * @param pageContext PageContext
   * 
   * @return CustomData CustomData
   *
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static CustomData getModuleData(PageContext pageContext) throws PersistenceException, ValidationException
  {
    return getModuleData(pageContext.getRequest());
  }

  /**
   * Gets the module data for the AJAX module.
   * 
   * @param request ServletRequest
   * 
   * @return CustomData CustomData
   * 
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static CustomData getModuleData(ServletRequest request) throws PersistenceException, ValidationException
  {
    Module m = PortalUtil.getModule(request);
    PortalExtraInfo pei = getModulePortalExtraInfo(m);
    return new CustomData(pei);
  }

  /**
   * Gets the PortalExtraInfo for the given module.
   * 
   * @param m
   * 
   * @return PortalExtraInfo PortalExtraInfo
   * 
   * @throws PersistenceException
   */
  private static PortalExtraInfo getModulePortalExtraInfo(Module m) throws PersistenceException
  {
    PortalExtraInfo pei = m.getPortalExtraInfo();
    // A module that already holds its extra info is reused, so repeated calls within the module
    // share one object.
    if (pei == null)
    {
      try
      {
        // A null viewer id selects the record shared by all viewers of the module rather than one
        // user's personalization.
        pei = PortalExtraInfoDbLoader.Default.getInstance().loadByCompositeId(m.getId(), null);
        // Cached on the module only when loaded; a freshly built record is not attached until
        // something saves it.
        m.setPortalExtraInfo(pei);
      }
      catch (KeyNotFoundException knfe)
      {
        // No stored data yet - start a new shared one for the module
        pei = new PortalExtraInfo();
        pei.setModuleId(m.getId());
        // The new record uses a null viewer id, matching the shared lookup above, so saving it
        // stores module-level data.
        pei.setPortalViewerId(null);
      }
    }
    return pei;
  }

  /**
   * Gets the module personalization data for the JSP module.
   * 
   * @param pageContext PageContext
   * 
   * @return CustomData CustomData
   *
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static CustomData getModulePersonalizationData(PageContext pageContext) throws PersistenceException, ValidationException
  {
    Module m = PortalUtil.getModule(pageContext);
    PortalRequestContext prc = PortalUtil.getPortalRequestContext(pageContext);
    // Personalization is keyed by the portal viewer from the request context, giving each viewer
    // separate values for the same module.
    PortalExtraInfo pei = PortalUtil.loadPortalExtraInfo(m.getId(), prc.getPortalViewerId());
    return new CustomData(pei);
  }

  /**
   * Gets the module personalization data for the AJAX module.
   * 
   * @param request ServletRequest
   * 
   * @return CustomData CustomData
   * 
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static CustomData getModulePersonalizationData(ServletRequest request) throws PersistenceException,
      ValidationException
  {
    Module m = PortalUtil.getModule(request);
    PortalRequestContext prc = PortalUtil.getPortalRequestContext(request);
    PortalExtraInfo pei = PortalUtil.loadPortalExtraInfo(m.getId(), prc.getPortalViewerId());
    return new CustomData(pei);
  }

  /**
   * Saves the custom data.
   * 
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void save() throws PersistenceException, ValidationException
  {
    // Nothing is persisted until this is called; setValue and setObjectValue change only the
    // in-memory record.
    PortalUtil.savePortalExtraInfo(_pei);
  }

  /**
   * Get the set of string keys in the ExtraInfo.
   * 
   * @return Set<String> Set of String keys
   */
  public Set<String> getKeySet()
  {
    // The only accessor that tolerates a missing record or extra info, returning null instead of
    // throwing.
    if (null == _pei)
    {
      return null;
    }
    ExtraInfo extraInfo = _pei.getExtraInfo();
    if (null == extraInfo)
    {
      return null;
    }
    return extraInfo.getKeys();
  }

  /**
   * Gets the value for the given key.
   * 
   * @param key String
   * 
   * @return String String value
   */
  public String getValue(String key)
  {
    return _pei.getExtraInfo().getValue(key);
  }

  /**
   * Sets the value for the given key.
   * 
   * @param key String
   * @param value String
   */
  public void setValue(String key, String value)
  {
    _pei.getExtraInfo().setValue(key, value);
  }

  /**
   * Gets the value for the given key.
   * 
   * @param key String
   * 
   * @return Object Serializable content
   */
  public Object getObjectValue(String key)
  {
    return _pei.getExtraInfo().getObjectValue(key);
  }

  /**
   * Sets the object content for the given key.
   * 
   * @param key String
   * @param value Object
   */
  public void setObjectValue(String key, Object value)
  {
    _pei.getExtraInfo().setObjectValue(key, value);
  }
}
