/*
 * Connects content handler settings to institutional hierarchy node contexts and stores them
 * through a ContentHandlerSettingDAO that each module instance owns. Reads find settings by one
 * context Id or by a list of context Ids. Saves stamp the target context Id onto the setting
 * before persisting it. update pushes one setting's availability onto every setting stored for the
 * given contexts. getAllAffiliates builds its result from the platform's ContentHandler tool
 * settings rather than from the DAO.
 */
package blackboard.platform.plugin.impl;

import blackboard.data.navigation.ToolSettings;
import blackboard.persist.Id;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.plugin.ContentHandlerSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ContentHandlerSettingNodeAffiliateModule implements NodeAffiliateModule<ContentHandlerSetting>
{
  /**
   * {@inheritDoc}
   */
  @Override
  public ContentHandlerSetting get(NodeAffiliateContext context)
  {
    // The setting is looked up only by the context's Id. What comes back when nothing is stored
    // for it depends on the DAO.
    return _dao.loadByContextId(context.getId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ContentHandlerSetting> get(List<NodeAffiliateContext> contexts)
  {
    // A null or empty list returns a new mutable empty list and makes no DAO call.
    if(CollectionUtils.isEmpty(contexts))
    {
      return new ArrayList<>();
    }
    // Ids are collected one per context, in list order, and duplicates are kept.
    List<Id> ids = new ArrayList<>();
    for(NodeAffiliateContext context : contexts)
    {
      ids.add(context.getId());
    }
    return _dao.loadByContextIds(ids);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ContentHandlerSetting save(ContentHandlerSetting setting, NodeAffiliateContext context, boolean isNew)
  {
    // The setting is tied to the target node here, so the same setting object can be saved under
    // different contexts.
    setting.setNodeContextId(context.getId());
    if(isNew)
    {
      // Clearing the Id when isNew is true keeps the persisted record from carrying the identifier
      // the setting arrived with.
      setting.setId(null);
    }
    _dao.persist(setting);
    return setting;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void delete(ContentHandlerSetting setting)
  {
    // Deletion is keyed only on the setting's node context Id. Other fields of the setting are not
    // passed.
    _dao.deleteByContextIdAndHandle(setting.getNodeContextId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAffiliateTypeIdentifier()
  {
    return AFFILIATE_TYPE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAffiliateTypeLabel()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAffiliateTypeDescription()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ContentHandlerSetting> getAllAffiliates() throws Exception
  {
    // The result holds one ContentHandlerSetting per ContentHandler tool settings entry, in the
    // same order.
    List<ToolSettings> toolSettingsList = ToolSettingsManagerFactory.getInstance().loadAllToolSettings(ToolSettings.Type.ContentHandler, false);
    if(toolSettingsList.isEmpty())
    {
      return Collections.emptyList();
    }

    ArrayList<ContentHandlerSetting> result = new ArrayList<>(toolSettingsList.size());
    for(ToolSettings settings : toolSettingsList)
    {
      result.add(ContentHandlerSetting.getInstance(settings));
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAffiliateUrl()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ActionControlBarInfo getActionControlBarInfo(String nodeId)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void update(ContentHandlerSetting affiliate, List<Id> contextIds)
  {
    // Only the available flag is copied from affiliate, and each matching setting is persisted
    // separately. For example, three context Ids with stored settings and an unavailable affiliate
    // give three persists, each with available false.
    for(ContentHandlerSetting setting : _dao.loadByContextIds(contextIds))
    {
      setting.setAvailable(affiliate.isAvailable());
      _dao.persist(setting);
    }
  }

  private ContentHandlerSettingDAO _dao = new ContentHandlerSettingDAO();
  private static final String AFFILIATE_TYPE = "CONTENT_HANDLERS";
}
