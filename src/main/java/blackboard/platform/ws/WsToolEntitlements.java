package blackboard.platform.ws;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.Validatable;
import blackboard.data.ValidationException;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.util.StringUtil;

/**
 * Data class representing a row in the ws_tool_entitlements table.
 */
@Table("ws_tool_entitlements")
public class WsToolEntitlements
    extends AbstractIdentifiable
    implements Validatable
{
  /**
   * Type representing the usage (Tool, Ticket or User) of an entitlement.
   */
  @EnumValueMapping(values = { "T", "K", "U" })
  public enum UsageType
  {
    /** Tool usage. */
    Tool,
    /** Ticket usage. */
    Ticket,
    /** User usage. */
    User
  }

  /**
   * Default data type for this class.
   */
  public static final DataType DATA_TYPE = new DataType(WsToolEntitlements.class);

  /**
   * Exactly one of this and the plugin ID may hold a valid key; see validate.
   */
  @Column(value = "ws_client_pk1", def = "ws_client_pk1")
  @RefersTo(WsClient.class)
  private Id _wsClientId;

  @Column(value = "plugins_pk1", def = "plugins_pk1")
  @RefersTo(PlugIn.class)
  private Id _pluginId;

  /**
   * Not multi-byte, unlike most string columns here. It is also appended to the bundle key prefix
   * in getDescription.
   */
  @Column(value = "entitlement_uid", def = "entitlement_uid", multiByte = false)
  private String _entitlementUid;

  /**
   * Stored as "T", "K" or "U" by constant order: Tool, Ticket, User.
   */
  @Column(value = "usage", def = "usage")
  private UsageType _usage;

  /**
   * Constructor.
   */
  public WsToolEntitlements()
  {
  }

  /**
   * @return the ID of the associated client.
   */
  public Id getWsClientId()
  {
    return _wsClientId;
  }

  /**
   * @param wsClientId the ID of the associated client.
   */
  public void setWsClientId(Id wsClientId)
  {
    _wsClientId = wsClientId;
  }

  /**
   * @return the ID of the associated Plugin.
   */
  public Id getPluginId()
  {
    return _pluginId;
  }

  /**
   * @param pluginId the ID of the associated Plugin.
   */
  public void setPluginId(Id pluginId)
  {
    _pluginId = pluginId;
  }

  /**
   * @return the entitlementUid
   */
  public String getEntitlementUid()
  {
    return _entitlementUid;
  }

  /**
   * @param entitlementUid the entitlementUid to set
   */
  public void setEntitlementUid(String entitlementUid)
  {
    _entitlementUid = entitlementUid;
  }

  /**
   * @return the usage
   */
  public UsageType getUsage()
  {
    return _usage;
  }

  /**
   * @param usage the usage to set
   */
  public void setUsage(UsageType usage)
  {
    _usage = usage;
  }

  /**
   * The XOR accepts only one valid ID: both valid and neither valid both fail, even though the
   * message speaks only of both being set.
   */
  @Override
  public void validate()
      throws ValidationException
  {
    // Exactly one of the client id and the plugin id must be valid.
    if(!(Id.isValidPkId(_wsClientId) ^ Id.isValidPkId(_pluginId)))
    {
      throw new ValidationException("Only one of wsClientId or pluginId may be set: wsClientId=" + _wsClientId + ", pluginId="
          + _pluginId);
    }
  }

  /**
   * Retrieve the description for this entitlement.
   * 
   * @return The description for the entitlement, or null if none is found.
   */
  public String getDescription()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("webservice");
    // Key is "entitlement." plus the UID; a null UID gives the key "entitlement.null".
    String entDesc = bundle.getString(ENTITLEMENT_DESC_PREFIX + _entitlementUid);
    // A value that still starts with the prefix is taken as the bundle echoing a missing key, so
    // it is treated as having no description.
    if(!StringUtil.isEmpty(entDesc) && !entDesc.startsWith(ENTITLEMENT_DESC_PREFIX))
    {
      return entDesc;
    }
    return null;
  }

  private static final String ENTITLEMENT_DESC_PREFIX = "entitlement.";
}
