/*
 * Maps one row of the content_handler_setting table, which records whether a content handler,
 * named by its handle, is available within a node affiliate context. The handle serves as the
 * affiliate identifier. Availability can come from a plain flag or from a ToolSettings
 * availability value.
 */
package blackboard.platform.plugin;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.navigation.ToolSettings;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;
import blackboard.platform.validation.constraints.IsSet;
import blackboard.platform.validation.constraints.NotNull;

@Table(value = "content_handler_setting")
public class ContentHandlerSetting extends AbstractIdentifiable implements NodeAffiliate
{
  public static final DataType DATA_TYPE = new DataType(ContentHandlerSetting.class);

  /**
   * The handle and context id are marked Use.None for updates, so they are meant to be fixed once
   * the row exists.
   */
  @Column(value=ContentHandlerSettingDef.HANDLE_COLUMN_NAME, def = ContentHandlerSettingDef.HANDLE)
  @RefersTo(ContentHandler.class)
  @UpdateUse(Use.None)
  private String _handle;
  
  @Column(value=ContentHandlerSettingDef.AFFILIATE_CONTEXT_ID_COLUMN_NAME, def = ContentHandlerSettingDef.AFFILIATE_CONTEXT_ID)
  @RefersTo(NodeAffiliateContext.class)
  @UpdateUse(Use.None)
  private Id _nodeContextId;
  
  /**
   * Boxed, so the no-argument constructor leaves it null.
   */
  @Column(value=ContentHandlerSettingDef.AVAILABLE_IND_COLUMN_NAME, def = ContentHandlerSettingDef.AVAILABLE)
  private Boolean _available;
  
  public ContentHandlerSetting()
  {
  }
  
  public ContentHandlerSetting(String handle, Id nodeContextId, boolean available)
  {
    _handle = handle;
    _nodeContextId = nodeContextId;
    _available = available;
  }
  
  public ContentHandlerSetting(String handle, Id nodeContextId, ToolSettings.Availability availability)
  {
    _handle = handle;
    _nodeContextId = nodeContextId;
    setAvailability(availability);
  }

  /**
   * Unboxes _available, so a setting made with the no-argument constructor must have its
   * availability set before this is called, or it throws NullPointerException.
   */
  @NotNull(bundle = "data_validation", message = "required")
  public boolean isAvailable()
  {
    return _available;
  }

  public void setAvailable(Boolean available)
  {
    _available = available;
  }
  
  /**
   * Only DefaultOn and LockedOn map to true. Every other value, including null, maps to false.
   */
  public void setAvailability(ToolSettings.Availability availability)
  {
    setAvailable(ToolSettings.Availability.DefaultOn == availability || ToolSettings.Availability.LockedOn == availability);
  }

  @NotNull(bundle = "data_validation", message = "required")
  public String getHandle()
  {
    return _handle;
  }

  public void setHandle(String handle)
  {
    _handle = handle;
  }
  
  @Override
  @IsSet(bundle = "data_validation", message = "required")
  public Id getNodeContextId()
  {
    return _nodeContextId;
  }

  @Override
  public void setNodeContextId(Id nodeContextId)
  {
    _nodeContextId = nodeContextId;
  }

  /**
   * Same value as generateAffiliateIdentifier(getHandle()), so a stored setting and a bare handle
   * produce matching identifiers.
   */
  @Override
  public String getAffiliateIdentifier()
  {
    return getHandle();
  }
  
  public static String generateAffiliateIdentifier(String handle)
  {
    return handle;
  }

  /**
   * No node object type applies here: the getter always returns null and the setter discards its
   * argument.
   */
  @Override
  public AssociatedObjectType getApplicableNodeObjectType()
  {
    return null;
  }
  
  @Override
  public void setApplicableNodeObjectType(AssociatedObjectType objectType)
  {
  }
  
  /**
   * Takes the handle from the tool's identifier and the flag from its enabled setting, for example
   * LockedOn becomes true. The node context id is left null, so the result fails the IsSet check
   * on getNodeContextId until a context is set.
   */
  public static ContentHandlerSetting getInstance(ToolSettings toolSettings) {
    ContentHandlerSetting instance = new ContentHandlerSetting(
        toolSettings.getIdentifier(),
        null, // unused
        toolSettings.getToolEnabledSetting().getAvailability());
    return instance;
  }

  /**
   * Keeps the same id, so the copy refers to the same row.
   */
  @Override
  public ContentHandlerSetting copy()
  {
    ContentHandlerSetting setting = new ContentHandlerSetting(_handle, _nodeContextId, _available);
    setting.setId(getId());
    return setting;
  }
}
