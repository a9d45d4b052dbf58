package blackboard.portal.persist.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.util.StringUtil;

import java.util.List;

/**
 *	This is the PortalExtraInfoCache storage class.
 */

public class PortalExtraInfoCache extends AbstractObjectCache < PortalExtraInfo >
{
  /**
   * Name under which the base cache stores these entries; every loader and persister shares it
   * through the single instance below.
   */
  private static final String CACHE_NAME = "portalExtraInfoCache";
  /**
   * Prefix keeps module external-string keys apart from the keys the base class adds, so the two
   * kinds can never collide.
   */
  private static final String KEY_PREFIX_MODULE_EXTERNAL = "moduleExtStr:";
  private static final PortalExtraInfoCache INSTANCE = new PortalExtraInfoCache();


  public static final PortalExtraInfoCache getInstance()
  {
    return INSTANCE;
  }

  /**
   * Looks up the cached PortalExtraInfo stored under the given module external string.
   * @param externalString
   * @return PortalExtraInfo
   */
  public PortalExtraInfo getByModuleExternalString(String externalString)
  {
    return getByKey(externalString, KEY_PREFIX_MODULE_EXTERNAL);
  }


  /* (non-Javadoc)
   * @see blackboard.persist.AbstractObjectCache#getKeys(blackboard.persist.PersistentObject)
   */
  @Override
  protected List<String> getKeys(PortalExtraInfo t)
  {
    List<String> keys = super.getKeys(t);
    if(t != null)
    {
      // Entries with an empty module external string get only the base keys and cannot be found by
      // getByModuleExternalString.
      String s = t.getModuleId().getExternalString();
      if (StringUtil.notEmpty(s))
      {
        keys.add(KEY_PREFIX_MODULE_EXTERNAL+s);
      }
    }
    return keys;
  }


  /**
   * @param id	Id of Module object
   * @return PortalExtraInfo	Id set to unset_id.
   */
  public static PortalExtraInfo getEmptyPortalExtraInfo(Id id)
  {
    PortalExtraInfo emptyPei = new PortalExtraInfo();
    emptyPei.setModuleId(id);
    // Both ids are UNSET_ID so the placeholder can be told apart from a real row;
    // loadByCompositeId treats an UNSET_ID id as "known missing".
    emptyPei.setPortalViewerId(Id.UNSET_ID);
    emptyPei.setId(Id.UNSET_ID);
    return emptyPei;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.AbstractObjectCache#getCacheName()
   */
  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }

}
