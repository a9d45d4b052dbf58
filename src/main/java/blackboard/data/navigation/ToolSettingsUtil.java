package blackboard.data.navigation;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.NodeManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.plugin.ContentHandlerSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns node-affiliate navigation settings into ToolSettings and back, and maps enabled or locked
 * flags onto ToolSettings.Availability values.
 */
public class ToolSettingsUtil
{

  /**
   * Returns the ToolSettings objects grouped by type (course or organization), each group keyed by application
   * string identifier.
   *
   * @param settings - list of contexualized affiliate objects to convert
   * @return map of type to a map of Tool Settings objects keyed by application string identifier
   */
  public static Map<ToolSettings.Type, Map<String, ToolSettings>> convertToToolSettings(List<ContextualizedNodeAffiliate<NavigationApplicationSetting>> settings)
  {
    // A PersistenceException from the loader is rethrown unchecked, so callers never declare it.
    try
    {
      // Get the NavigationApplicationDbLoader
      NavigationApplicationDbLoader loader = NavigationApplicationDbLoader.Default.getInstance();

      // Course and organization settings are kept apart because the same application string can
      // carry settings of both kinds.
      HashMap<String, ToolSettings> courseToolSettingsMap = new HashMap<String, ToolSettings>();
      HashMap<String, ToolSettings> orgToolSettingsMap = new HashMap<String, ToolSettings>();
      // The input may hold up to three entries (TOOL, GUEST, OBSERVER) per application and kind,
      // and they all merge into one ToolSettings object.
      for (ContextualizedNodeAffiliate<NavigationApplicationSetting> setting : settings)
      {
        NavigationApplicationSetting nodeAffiliate = setting.getNodeAffiliate();
        // Entries with no affiliate are skipped, so they never create an empty ToolSettings.
        if (null == nodeAffiliate) continue;

        ToolSettings toolSettings =
            nodeAffiliate.isCourse()
            ? courseToolSettingsMap.get(nodeAffiliate.getApplication())
            : orgToolSettingsMap.get(nodeAffiliate.getApplication());
        // The application is loaded only once per application and kind; later entries reuse the
        // cached object.
        if (toolSettings == null)
        {
          NavigationApplication tool = loader.loadByApplication(nodeAffiliate.getApplication());
          // An application the loader cannot find is dropped, along with every setting attached to
          // it.
          if (null == tool) continue;

          // The type is fixed on creation, so a cached object always matches the map it sits in.
          toolSettings = new ToolSettings(tool, nodeAffiliate.isCourse() ? ToolSettings.Type.Course : ToolSettings.Type.Organization);
          
          if (nodeAffiliate.isCourse())
          {
            courseToolSettingsMap.put(nodeAffiliate.getApplication(), toolSettings);
          }
          else
          {
            orgToolSettingsMap.put(nodeAffiliate.getApplication(), toolSettings);
          }
        }

        // Setting types other than these three leave the ToolSettings unchanged. If an application
        // has two entries of the same type, the last one read wins.
        switch (nodeAffiliate.getSettingType())
        {
          case TOOL:
            toolSettings.setToolEnabledSetting(getSettingsAttribute(setting));
            break;

          case GUEST:
            toolSettings.setGuestAllowedSetting(getSettingsAttribute(setting));
            break;

          case OBSERVER:
            toolSettings.setObserverAllowedSetting(getSettingsAttribute(setting));
            break;
        }
      }

      // Both keys are always present, even when a group is empty.
      Map<ToolSettings.Type, Map<String, ToolSettings>> result = new HashMap();
      result.put(ToolSettings.Type.Course, courseToolSettingsMap);
      result.put(ToolSettings.Type.Organization, orgToolSettingsMap);

      return result;
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException("Error getting tool", e);
    }
  }


  /**
   * Convert from a contextualized node affiliate to SettingsAttribute
   * @param setting - contextualized node that represents a setting
   * @return new SettingsAttribute
   */
  private static ToolSettings.SettingsAttribute getSettingsAttribute(ContextualizedNodeAffiliate<NavigationApplicationSetting> setting)
  {
    // Extract the setting data
    ToolSettings.Availability avail = convertToAppAvailability(setting);

    // Create the Tool Settings Attribute
    NodeAffiliateContext context = setting.getContext();
    // The attribute records the context node, which is where the availability came from, together
    // with the node's lock and override state.
    ToolSettings.SettingsAttribute attribute = new ToolSettings.SettingsAttribute(avail, context.getNodeId());
    attribute.setNode(setting.getNode());
    attribute.setNodeLockOverrideProfile(new ToolSettings.NodeLockOverrideProfile(context));

    return attribute;
  }


  /**
   * Bundle a list of NavigationApplicationSetting from a given ToolSettings object.
   *
   * @param toolSettings - ToolSettings object containing the settings
   * @return list of new NavigationApplicationSetting objects
   */
  public static List<NavigationApplicationSetting> buildToolSettingsBundle(ToolSettings toolSettings)
  {
    // The TOOL entry is always emitted. GUEST and OBSERVER entries are emitted only when they
    // apply, so the list holds one to three items.
    ArrayList<NavigationApplicationSetting> affiliates = new ArrayList();

    /**
     * Collapse the ToolSettings availability into either 'enabled' or 'disabled'.
     */

    // TOOL setting
    ToolSettings.Availability enabledAttribute = toolSettings.getToolEnabledSetting().getAvailability();
    // Four availability states collapse to one bit: DefaultOn and LockedOn become enabled, and
    // everything else becomes disabled. The lock part is not stored here.
    NavigationApplicationSetting enabledSetting =
        new NavigationApplicationSetting(toolSettings.getApplication().getApplication(),
                                         NavigationApplicationSetting.SettingType.TOOL,
                                         enabledAttribute == ToolSettings.Availability.DefaultOn ||
                                         enabledAttribute == ToolSettings.Availability.LockedOn,
                                         toolSettings.getType() == ToolSettings.Type.Course);
    affiliates.add(enabledSetting);

    // GUEST setting
    ToolSettings.SettingsAttribute guestAllowedSetting = toolSettings.getGuestAllowedSetting();
    // INAPPLICABLE_SETTING is a sentinel, and no GUEST entry is written for it. This relies on
    // equals, so getGuestAllowedSetting must not return null.
    if (!guestAllowedSetting.equals(ToolSettings.SettingsAttribute.INAPPLICABLE_SETTING))
    {
      NavigationApplicationSetting guestSetting =
          new NavigationApplicationSetting(toolSettings.getApplication().getApplication(),
                                           NavigationApplicationSetting.SettingType.GUEST,
                                           guestAllowedSetting.isAvailable(),
                                           toolSettings.getType() == ToolSettings.Type.Course);
      affiliates.add(guestSetting);
    }

    // OBSERVER setting
    ToolSettings.SettingsAttribute observerAllowedSetting = toolSettings.getObserverAllowedSetting();
    // Same sentinel rule as GUEST: no OBSERVER entry is written for an inapplicable setting.
    if (!observerAllowedSetting.equals(ToolSettings.SettingsAttribute.INAPPLICABLE_SETTING))
    {
      NavigationApplicationSetting observerSetting =
          new NavigationApplicationSetting(toolSettings.getApplication().getApplication(),
                                           NavigationApplicationSetting.SettingType.OBSERVER,
                                           observerAllowedSetting.isAvailable(),
                                           toolSettings.getType() == ToolSettings.Type.Course);
      affiliates.add(observerSetting);
    }

    return affiliates;
  }


  /**
   * Convert from a Contextualized Node Affiliate NavigationApplicationSetting object to a Tool Settings availability
   *
   * @param nodeSetting - Contextualized node affiliate that holds the toll setting
   * @return equivalant ToolSettings.Availability
   */
  public static ToolSettings.Availability convertToAppAvailability(ContextualizedNodeAffiliate<NavigationApplicationSetting> nodeSetting)
  {
    // Locked node: LockedOn / LockedOff, otherwise DefaultOn / DefaultOff, depending on the enabled bit.
    ToolSettings.Availability availability = nodeSetting.getContext().isNodeLocked()
                                       ? nodeSetting.getNodeAffiliate().isEnabled()
                                             ? ToolSettings.Availability.LockedOn
                                             : ToolSettings.Availability.LockedOff
                                       : nodeSetting.getNodeAffiliate().isEnabled()
                                             ? ToolSettings.Availability.DefaultOn
                                             : ToolSettings.Availability.DefaultOff;

    // For example, a locked node with enabled false gives LockedOff, and an unlocked node with
    // enabled true gives DefaultOn.
    return availability;
  }


  /**
   * Convert from a Contextualized Node Affiliate ContentHandlerSetting object to a Tool Settings availability
   *
   * @param nodeSetting - Contextualized node affiliate that holds the toll setting
   * @return equivalant ToolSettings.Availability
   */
  public static ToolSettings.Availability convertToContentHandlerAvailability(ContextualizedNodeAffiliate<ContentHandlerSetting> nodeSetting)
  {
    // Locked node: LockedOn / LockedOff, otherwise DefaultOn / DefaultOff, depending on the available bit.
    ToolSettings.Availability availability = nodeSetting.getContext().isNodeLocked()
                                       ? nodeSetting.getNodeAffiliate().isAvailable()
                                             ? ToolSettings.Availability.LockedOn
                                             : ToolSettings.Availability.LockedOff
                                       : nodeSetting.getNodeAffiliate().isAvailable()
                                             ? ToolSettings.Availability.DefaultOn
                                             : ToolSettings.Availability.DefaultOff;

    // Same mapping as convertToAppAvailability, but it reads isAvailable instead of isEnabled.
    return availability;
  }


  /**
   * Convert from a Guest / Observer attribute (NavigationApplication object fields) to a
   * Tool Settings availability
   *
   * @param enabled - boolean value from NavigationApplication attribute field
   * @return equivalant ToolSettings.Availability: DefaultOn if true and LockedOff if false
   */
  public static ToolSettings.Availability convertToGuestObserverAccessAvailability(boolean enabled)
  {
    // This mapping is asymmetric: true gives DefaultOn, which is not locked, while false gives
    // LockedOff.
    return enabled ? ToolSettings.Availability.DefaultOn : ToolSettings.Availability.LockedOff;
  }


  /**
   * Convert from a system tool enabled attribute (NavigationApplication object fields) to a
   * Tool Settings availability
   *
   * @param enabled - boolean value from NavigationApplication attribute field
   * @return equivalant ToolSettings.Availability: LockedOn if true and LockedOff if false
   */
  public static ToolSettings.Availability convertToSystemAppAvailability(boolean enabled)
  {
    // The system-level value is always locked, in both directions.
    return enabled ? ToolSettings.Availability.LockedOn : ToolSettings.Availability.LockedOff;
  }


 /**
  * Gets the primary nodeId from a Course object.
  *
  * @param course - Course object which is already initialized with fields from the db
  * @param returnDefault - if true and no primary association node for Object then return root node, false then return null
  * @return Primary nodeId of the course object, null if not found
  */
 public static Id getPrimaryNodeId(Course course, boolean returnDefault) throws PersistenceException
 {
   // When the hierarchy is off and a default is wanted, the root node is returned without looking
   // up any association.
   NodeManager nodeManager = NodeManagerFactory.getHierarchyManager();
   // If returnDefault is false, the association lookup still runs even when the hierarchy is
   // unavailable.
   if (!nodeManager.isInstitutionalHierarchyAvailable() && returnDefault)
   {
     return nodeManager.loadRootNode().getNodeId();
   }

   // Organizations and courses share the Course class, so isOrganization picks the association
   // type.
   ObjectType oType = course.isOrganization() ? ObjectType.Organization :  ObjectType.Course;
   Id primaryNodeId = NodeManagerFactory.getAssociationManager().loadPrimaryNodeId(course.getId(),oType);

   // With returnDefault false, a missing primary association is returned as null.
   if ((null == primaryNodeId) && returnDefault)
   {
    primaryNodeId = nodeManager.loadRootNode().getNodeId();
   }

   return primaryNodeId;
 }
}
