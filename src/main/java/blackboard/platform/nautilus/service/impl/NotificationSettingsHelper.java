package blackboard.platform.nautilus.service.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleSettingEvent;
import blackboard.platform.nautilus.Distributor;
import blackboard.platform.nautilus.DistributorCharacteristics;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.AdminAttribute;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.EmailSettingValue;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.GeneralSettingLevel;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.SmsSettingValue;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.T2vSettingValue;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.NonEventMethodSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.SettingLevel;
import blackboard.platform.nautilus.service.DiscoverableModuleFactory;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Helper methods for saving user context settings.
 *
 */
public class NotificationSettingsHelper
{

  private static final NotificationMethodSettingsDAO _methodSettingsDao = new NotificationMethodSettingsDAO();
  private static final NotificationGeneralSettingsDAO _generalSettingsDao = new NotificationGeneralSettingsDAO();

  private static final String INVALID_ATTRIBUTE_NAME_ERROR = "nautilus.general.settings.invalid.attribute.name";
  private static final String INVALID_COURSE_MEMBER_ERROR = "nautilus.method.settings.invalid.course.user";
  private static final String FAILED_TO_SAVE_ERROR = "nautilus.settings.failed.to.save";
  private static final String GUEST_USER_CANNOT_CHANGE_SETTING = "nautilus.guestuser.cannot.change.settings.error";

  private static Map<String, Map<String, String>> _sourceTypeToEventTypeTranslationMap = null;

  static
  {
    _sourceTypeToEventTypeTranslationMap = DiscoverableModuleFactory.Default.getEventTypeToSettingsEventTypeMap();
  }

  /**
   * Loaded method settings by context type, source type, event type and method type.
   */
  private Map<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> _methodSettings
  = new HashMap<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>>();

  /** cached map for administrate methods, sourceType, eventType, name **/
  private Map<String, Map<String, DiscoverableModuleSettingEvent>> _localizedMethodNameMap;
  
  /** set to false at beginning of load...set to true when the admin settings are inherited so the ids get nulled */
  private boolean _inherit;

  private NotificationMethodSetting.SettingLevel _settingLevel;

  private NotificationMethodSetting.ContextType _contextType;

  private Id _userId;

  private Id _courseId;

  private Set<Role> _applicableRoles;

  /**
   * Load the user's settings for all Notifications Types.
   *
   * @param contextType
   * @param settingLevel
   * @param userId
   * @param courseId
   * @param applicableRoles
   */
  public Map<String, Map<String, Map<String, NotificationMethodSetting>>>
  getMethodsSettings(NotificationMethodSetting.ContextType contextType,
      NotificationMethodSetting.SettingLevel settingLevel, Id userId, Id courseId, Set<Role> applicableRoles)
  {
    NautilusToolbox.assertNotNull(contextType, "contextType");
    NautilusToolbox.assertNotNull(settingLevel, "settingLevel");

    NotificationContextMethodSettingsCache contextCache = NotificationContextMethodSettingsCache.getInstance();
    
    // The per-user cache is used only for an unfiltered request (no role filter) with both ids
    // valid. A role-filtered result would differ per caller, so it is neither read from nor
    // written to the cache.
    if (null == applicableRoles && Id.isValid(userId) && Id.isValid(courseId)) {
      // try to fetch settings for this user from the cache
      Optional<NotificationContextMethodSettings> userMethodSettings = contextCache.getUserMethodSettings(settingLevel,
          userId, courseId);
      if (userMethodSettings.isPresent()) {
        NotificationContextMethodSettings contextMethodSettings = userMethodSettings.get();
        // The cached value holds every context type; only the map for the requested context is
        // returned, and that may be null.
        return contextMethodSettings.getContextMethodSettings().get(contextType.getMappingKey());
      }
    }
    
    // Per-load state is cleared before dispatch because the load methods read these fields instead
    // of parameters. Stale values would leak between calls.
    _localizedMethodNameMap = null;
    _methodSettings.clear();
    _inherit = false;

    _contextType = contextType;
    _settingLevel = settingLevel;
    _userId = userId;
    _courseId = courseId;
    _applicableRoles = applicableRoles;

    // Retrieve the map of method settings for context type from the db
    switch (settingLevel)
    {
      case ADMIN:
        loadAdminMethodsSettings();
        break;
      case USER_GLOBAL:
        loadUserGlobalMethodSettings();
        break;
      case USER_CONTEXT_SPECIFIC:
        loadUserSpecificMethodSettings();
        break;
      default:
        break;
    }

    // This write-back uses the same condition as the read above, so only unfiltered loads end up
    // in the per-user cache.
    if (null == applicableRoles && Id.isValid(userId) && Id.isValid(courseId)) {
      // cache the settings for this user
      contextCache.setUserMethodSettings(settingLevel, userId, courseId, _methodSettings);
    }

    return _methodSettings.get(contextType.getMappingKey());
  }

  private void loadUserGlobalMethodSettings()
  {
    NautilusToolbox.assertParam(Id.isValid(_userId), "userId", "Invalid user id");
    loadAndPopulateMethodSettings(_contextType, NotificationMethodSetting.SettingLevel.USER_GLOBAL, _userId, null);
    // An empty result means the user stored no global overrides. The admin map is then loaded with
    // _inherit set, so userHasAccess nulls the ids and a later save creates user rows instead of
    // updating admin rows.
    if (_methodSettings.isEmpty())
    {
      // then load admin version and set "inherit" to true.
      _inherit = true;
      loadAdminMethodsSettings();
    } else
    {
      addSettingsNotFoundInDatabase();
    }
  }

  private void loadUserSpecificMethodSettings()
  {
    NautilusToolbox.assertParam(Id.isValid(_userId), "userId", "Invalid user id");
    NautilusToolbox.assertParam(Id.isValid(_courseId), "courseId", "Invalid course id");

    // Guests and non-members get no course-specific settings. _methodSettings then stays empty and
    // the caller receives null.
    if (isAvailableToCourseRole(_userId, _courseId))
    {
      loadAndPopulateMethodSettings(_contextType, NotificationMethodSetting.SettingLevel.USER_CONTEXT_SPECIFIC,
          _userId, _courseId);
      // No course-level rows means falling back to the user-global chain, which in turn can fall
      // back to admin.
      if (_methodSettings.isEmpty())
      {
        loadUserGlobalMethodSettings();
      } else
      {
        addSettingsNotFoundInDatabase();
      }
    } else
    {
      NautilusToolbox.logInfo("Returned null list of Course/Org Specific settings for Course Guest user with user id: "
          + _userId.toExternalString() + ", course id: " + _courseId.toExternalString());
    }
  }

  /**
   * Returns whether the user's settings can be stored at the course level.
   * 
   * Throws an exception if the course membership cannot be retrieved for some reason and logs an error.
   * 
   * @param userId
   * @param courseId
   * @return
   */
  private static boolean isAvailableToCourseRole(Id userId, Id courseId)
  {
    boolean isAvailable;
    try
    {
      CourseMembership member = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
      // return true if the user has a role for which course/org specific settings are available.
      isAvailable = (member != null && !RoleUtil.isGuestRole(member.getRole()));
    } catch (KeyNotFoundException e)
    {
      isAvailable = false;
    } catch (PersistenceException pe)
    {
      NautilusToolbox.logError("Failed to find course membership for userId=" + userId.toExternalString()
          + ", and courseId=" + courseId.toExternalString(), pe);
      String message = getLocalizedString(INVALID_COURSE_MEMBER_ERROR, new String[] { userId.toExternalString(),
          courseId.toExternalString() });
      throw new NotificationException(message, pe);
    }

    return isAvailable;
  }

  /**
   * Load and add to method settings again...used by load user settings
   * 
   * @param contextType
   * @param settingLevel
   * @param userId
   * @param courseId
   */
  private void loadAndPopulateMethodSettings(NotificationMethodSetting.ContextType contextType,
      NotificationMethodSetting.SettingLevel settingLevel, Id userId, Id courseId)
  {

    List<NotificationMethodSetting> methodSettingsList = loadMethodsSettings(contextType, settingLevel, userId,
        courseId);

    if (methodSettingsList != null && !methodSettingsList.isEmpty())
    {
      // The discovered module map is refreshed on each non-empty load and gets the non-event
      // settings under the "ZZ" source type. userHasAccess reads this map, so it must be set
      // before filtering.
      _localizedMethodNameMap = DiscoverableModuleFactory.Default.getSourceTypeToNotificationTypeMap();
      _localizedMethodNameMap.put("ZZ",
          NotificationMethodSetting.getLocalizedEventMapForNonEventSettings());

      for (NotificationMethodSetting setting : methodSettingsList)
      {
        if (userHasAccess(setting))
        {
          addToMethodsMap(setting);
        }
      }
    }
  }

  /**
   * Load the admin settings version from the database.
   * 
   */
  private synchronized void loadAdminMethodsSettings()
  {
    // This must run before the cache check because applyUserHasAccessCheckingToMethodSettingsMap
    // and addDefaultsToAdminMap both read _localizedMethodNameMap.
    _localizedMethodNameMap = DiscoverableModuleFactory.Default.getSourceTypeToNotificationTypeMap();
    _localizedMethodNameMap.put("ZZ",
        NotificationMethodSetting.getLocalizedEventMapForNonEventSettings());

    Optional<NotificationContextMethodSettings> adminMethodSettings = NotificationContextMethodSettingsCache
        .getInstance().getAdminMethodSettings();
    if (adminMethodSettings.isPresent())
    {
      // _methodSettings becomes a copy of the cached admin map (the cache copies on each get), so
      // the access filtering below removes entries from this copy only.
      this._methodSettings = adminMethodSettings.get().getContextMethodSettings();

      // if our context settings are contained in the cache, we'll just use that since we don't need to save any more
      // at this point
      if (null != adminMethodSettings.get().getContextMethodSettings().get(_contextType.getMappingKey()))
      {
        applyUserHasAccessCheckingToMethodSettingsMap();
        return;
      }
    }

    // the local map must not hold settings for the current context yet
    Map<String, Map<String, Map<String, NotificationMethodSetting>>> settingsForContext = this._methodSettings
        .get(_contextType.getMappingKey());
    // The admin cache must be built only from admin rows plus defaults, so any settings already
    // present for this context at this point are a programming error.
    NautilusToolbox.assertParam(settingsForContext == null || settingsForContext.isEmpty(), "settingsForContext",
        "should be empty at this point so we can be sure we are ONLY caching admin method settings");

    List<NotificationMethodSetting> methodSettingsList = loadMethodsSettings(_contextType,
        NotificationMethodSetting.SettingLevel.ADMIN, null, null);

    if (methodSettingsList != null && !methodSettingsList.isEmpty())
    {
      for (NotificationMethodSetting setting : methodSettingsList)
      {
        addToMethodsMap(setting);
      }
    }

    // Defaults are added and the map is cached before the per-user access filter runs. The cache
    // stores a copy, so entries removed by the filter stay in the cache. Defaults added for a user
    // level or a role filter leave out what that user may not see, so only an unfiltered admin load
    // is cached.
    addDefaultsToAdminMap();
    if (_settingLevel.equals(NotificationMethodSetting.SettingLevel.ADMIN) && null == _applicableRoles)
    {
      NotificationContextMethodSettingsCache.getInstance().setAdminMethodSettings(this._methodSettings);
    }

    applyUserHasAccessCheckingToMethodSettingsMap();
  }

  private void applyUserHasAccessCheckingToMethodSettingsMap()
  {
    for (Entry<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> methodEntry :
        _methodSettings.entrySet())
    {
      Map<String, Map<String, Map<String, NotificationMethodSetting>>> sourceTypeMap = methodEntry.getValue();

      for (Entry<String, Map<String, Map<String, NotificationMethodSetting>>> sourceTypeEntry :
          sourceTypeMap.entrySet())
      {
        Map<String, Map<String, NotificationMethodSetting>> eventTypeMap = sourceTypeEntry.getValue();

        for (Entry<String, Map<String, NotificationMethodSetting>> stringMapEntry : eventTypeMap.entrySet())
        {
          Map<String, NotificationMethodSetting> methodTypeMap = stringMapEntry.getValue();
          
          // Entries are removed through the entry-set view so the nested maps are pruned without a
          // ConcurrentModificationException.
          methodTypeMap.entrySet().removeIf(entry -> !userHasAccess(entry.getValue()));
        }
      }
    }
  }

  /**
   * Retrieve the notification settings from the database
   * 
   * @param contextType
   * @param settingLevel
   * @param userId
   * @param courseId
   */
  public static List<NotificationMethodSetting> loadMethodsSettings(
      NotificationMethodSetting.ContextType contextType, NotificationMethodSetting.SettingLevel settingLevel, Id userId,
      Id courseId)
  {
    List<NotificationMethodSetting> methodSettingsList;
    try
    {
      methodSettingsList = _methodSettingsDao
          .loadByContextAndSettingLevel(contextType, settingLevel, userId, courseId);
    } catch (PersistenceRuntimeException pre)
    {
      // Key-not-found is mapped to null so that callers treat "no rows" and "empty list" alike;
      // any other persistence failure propagates.
      if (pre.getIsKeyNotFoundException())
      {
        // return null if setting is not found.
        methodSettingsList = null;
      } else
      {
        // rethrow the exception.
        throw pre;
      }
    }
    return methodSettingsList;
  }
  
  /**
   * Add default settings for any entries missing from the admin map
   */
  private void addDefaultsToAdminMap()
  {
    // for each source type
    String contextKey = _contextType.getMappingKey();
    Map<String, Map<String, Map<String, NotificationMethodSetting>>> sourceTypeSettingsMap = _methodSettings
        .get(contextKey);
    if (sourceTypeSettingsMap == null)
    {
      sourceTypeSettingsMap = new HashMap<String, Map<String, Map<String, NotificationMethodSetting>>>();
      _methodSettings.put(contextKey, sourceTypeSettingsMap);
    }
    // Every discovered source/event pair gets a slot, even when no distributor setting is added
    // below, so empty method maps can remain in the result.
    for (Map.Entry<String, Map<String, DiscoverableModuleSettingEvent>> sourceTypeEntry :
        _localizedMethodNameMap.entrySet())
    {
      String sourceType = sourceTypeEntry.getKey();
      Map<String, DiscoverableModuleSettingEvent> eventTypeToLocalizedNameMap = sourceTypeEntry.getValue();
      Map<String, Map<String, NotificationMethodSetting>> eventTypeSettingsMap = sourceTypeSettingsMap.get(sourceType);
      if (eventTypeSettingsMap == null)
      {
        eventTypeSettingsMap = new HashMap<String, Map<String, NotificationMethodSetting>>();
        sourceTypeSettingsMap.put(sourceType, eventTypeSettingsMap);
      }
      for (Map.Entry<String, DiscoverableModuleSettingEvent> entry : eventTypeToLocalizedNameMap.entrySet())
      {
        String eventType = entry.getKey();
        Map<String, NotificationMethodSetting> methodTypeSettingMap = eventTypeSettingsMap.get(eventType);
        if (methodTypeSettingMap == null)
        {
          methodTypeSettingMap = new HashMap<String, NotificationMethodSetting>();
          eventTypeSettingsMap.put(eventType, methodTypeSettingMap);
        }
        // any missing default settings will be added 
        for (DistributorCharacteristics characteristics : getDistributorCharacteristics())
        {

          NotificationMethodSetting setting = methodTypeSettingMap.get(characteristics.getKey());
          if (setting == null)
          {
            setting = new NotificationMethodSetting();
            setting.setId(null);
            setting.setSourceType(sourceType);
            setting.setEventType(eventType);
            setting.setMethodType(characteristics.getKey());
            setting.setIsEnabled(characteristics.isAvailableByDefault());
            setting.setContextType(_contextType);
            setting.setSettingLevel(NotificationMethodSetting.SettingLevel.ADMIN);
            DiscoverableModuleSettingEvent event = entry.getValue();

            // We need to compare the list of roles applicable for a certain event type 
            // with the list of roles available at the current user context. The setting
            // is only added if user and event have at least one role in common.

            // by default we set this to true so we include the setting, we'll exclude the setting only in certain cases
            // as necessary
            boolean includeProperty = true;
            Set<Role> eventRoles = null;
            // Without a role filter every event is kept. With a filter, an event that declares no
            // roles is excluded rather than allowed.
            if (_applicableRoles != null)
            {
              if (event != null && event.getApplicableRoles() != null)
              {
                // instantiate and populate 
                eventRoles = new HashSet<Role>(event.getApplicableRoles());
              }
              // Event has no role in common with the user's roles. Hence exclude.
              if (null != eventRoles)
              {
                eventRoles.retainAll(_applicableRoles);
                includeProperty = !eventRoles.isEmpty();
              } else
              {
                includeProperty = false;
              }
            }
            if (includeProperty)
            {

              // Check if the setting tool is available at higher level.
              includeProperty = hasAccessToSettingTool(setting.getEventType(),event.getParentToolType(), _settingLevel,
                  _contextType, _userId, _courseId);
              if (includeProperty)
              {
                NotificationGeneralSetting.GeneralSettingLevel generalSettingLevel =
                  NotificationGeneralSetting.GeneralSettingLevel.USER_CONTEXT_GLOBAL;
                NotificationMethodSetting.ContextType contextType = _contextType;
                // At ADMIN level email availability is checked against the admin general setting
                // with no context; otherwise it is checked against the user's context-global
                // setting.
                if (_settingLevel.equals(NotificationMethodSetting.SettingLevel.ADMIN))
                {
                  generalSettingLevel = NotificationGeneralSetting.GeneralSettingLevel.ADMIN;
                  contextType = null;
                }
                // if email, then check if its also enabled in global settings
                includeProperty = !setting.getMethodType().equals("EM")
                    || isEmailEnabled(setting.getEventType(), generalSettingLevel, 
                        _userId, contextType);
                if (includeProperty)
                {                  
                  setting.setLocalizedMethodName(event.getLocalizedEventName());
                  methodTypeSettingMap.put(characteristics.getKey(), setting);
                }
              }
            }
          }
        }
      }

    }
  }

  /**
   * Create a key based on the source type and event type
   * 
   * @param settings
   * @param includeMethod
   * @return
   */
  private static String getSettingsKey(NotificationMethodSetting settings, boolean includeMethod)
  {
    // The keys take the form "source::event" or "source::event::method". For example, source "CO",
    // event "AVAIL", method "EM" gives "CO::AVAIL::EM".
    return settings.getSourceType() + "::" + settings.getEventType()
        + ((includeMethod) ? "::" + settings.getMethodType() : "");
  }

  /**
   * Check for a corresponding mapping between the provided setting and the settings in the map
   * 
   * @param userSetting
   * @param map
   * @return
   */
  private static NotificationMethodSetting
  getCorrespondingMapSetting(NotificationMethodSetting userSetting, HashMap<String, NotificationMethodSetting> map)
  {
    NotificationMethodSetting correspondingSetting = map.get(getSettingsKey(userSetting, true));
    if (correspondingSetting == null)
    {
      // This falls back to the method-less key. The maps here are filled only with method keys, so
      // the fallback matches only when the stored method type was null, which gives "::null".
      correspondingSetting = map.get(getSettingsKey(userSetting, false));
    }
    return correspondingSetting;
  }

  /**
   * if user setting admin settings will set the CAN_USER_CHANGE and the IS_ENABLED attributes in the method map. The
   * method map should have the localized name to show in the client. Method should do the value check to see if user
   * has access to this setting first.
   * 
   * the user level specific user override will be populated from the DB already
   */
  private void addSettingsNotFoundInDatabase()
  {
    // get the current admin and user global settings and set the canUserChange and isEnabled flag
    String contextKey = _contextType.getMappingKey();
    Map<String, Map<String, Map<String, NotificationMethodSetting>>> sourceTypeSettingsMap = _methodSettings.get(contextKey);
    if (sourceTypeSettingsMap == null)
    {
      sourceTypeSettingsMap = new HashMap<String, Map<String, Map<String, NotificationMethodSetting>>>();
      _methodSettings.put(contextKey, sourceTypeSettingsMap);
    }

    // The admin and user-global rows are reloaded here so that inherited values can be copied into
    // default settings the user has no stored row for.
    List<NotificationMethodSetting> adminMethodSettingsList =
      loadMethodsSettings(_contextType, NotificationMethodSetting.SettingLevel.ADMIN, null, null);

    List<NotificationMethodSetting> userGlobalMethodSettingsList =
      loadMethodsSettings(_contextType, NotificationMethodSetting.SettingLevel.USER_GLOBAL, _userId, null);

    HashMap<String, NotificationMethodSetting> adminSettingsMap = new HashMap<String, NotificationMethodSetting>();
    HashMap<String, NotificationMethodSetting> userGlobalSettingsMap = new HashMap<String, NotificationMethodSetting>();
    if (CollectionUtils.notEmpty(adminMethodSettingsList))
    {
      for (NotificationMethodSetting setting : adminMethodSettingsList)
      {
        // populate the map
        adminSettingsMap.put(getSettingsKey(setting, true), setting);
      }
    }

    if (CollectionUtils.notEmpty(userGlobalMethodSettingsList))
    {
      for (NotificationMethodSetting setting : userGlobalMethodSettingsList)
      {
        // populate the map
        userGlobalSettingsMap.put(getSettingsKey(setting, true), setting);
      }
    }

    // for each source type
    for (Map.Entry<String, Map<String, DiscoverableModuleSettingEvent>> methodNames : _localizedMethodNameMap
        .entrySet())
    {
      String sourceType = methodNames.getKey();
      Map<String, DiscoverableModuleSettingEvent> eventTypeToLocalizedNameMap = methodNames.getValue();

      // for each event type
      Map<String, Map<String, NotificationMethodSetting>> eventTypeSettingsMap = sourceTypeSettingsMap.get(sourceType);
      if (eventTypeSettingsMap == null)
      {
        eventTypeSettingsMap = new HashMap<String, Map<String, NotificationMethodSetting>>();
        sourceTypeSettingsMap.put(sourceType, eventTypeSettingsMap);
      }

      for (Map.Entry<String, DiscoverableModuleSettingEvent> eventNames : eventTypeToLocalizedNameMap.entrySet())
      {
        String eventType = eventNames.getKey();

        // for each method type
        Map<String, NotificationMethodSetting> methodTypeSettingMap = eventTypeSettingsMap.get(eventType);
        if (methodTypeSettingMap == null)
        {
          methodTypeSettingMap = new HashMap<String, NotificationMethodSetting>();
          eventTypeSettingsMap.put(eventType, methodTypeSettingMap);
        }
        for (DistributorCharacteristics characteristics : getDistributorCharacteristics())
        {

          // determine whether or not we need to add a default record
          NotificationMethodSetting setting = methodTypeSettingMap.get(characteristics.getKey());
          if (setting == null)
          {
            // create a default setting
            setting = new NotificationMethodSetting();
            setting.setId(null);
            setting.setSourceType(sourceType);
            setting.setEventType(eventType);
            setting.setMethodType(characteristics.getKey());
            setting.setIsEnabled(characteristics.isAvailableByDefault());
            setting.setContextType(_contextType);
            setting.setSettingLevel(NotificationMethodSetting.SettingLevel.ADMIN);

            // find the user level and admin level settings, if any (only for user level/context)
            NotificationMethodSetting userGlobalSetting  = getCorrespondingMapSetting(setting,
                userGlobalSettingsMap);
            NotificationMethodSetting adminSetting  = getCorrespondingMapSetting(setting, adminSettingsMap);

            // A user-global row takes precedence over admin even when access fails; in that case
            // the default values are kept rather than the admin ones.
            if (userGlobalSetting != null)
            {
              // use the user global setting to set the appropriate values
              if (this.userHasAccess(userGlobalSetting))
              {
                // the user has access to this setting, so we can use the values 
                // from the user global version
                setting.setCanUserChange(userGlobalSetting.getCanUserChange());
                setting.setIsEnabled(userGlobalSetting.getIsEnabled());
              }
            }
            else if (adminSetting != null && this.userHasAccess(adminSetting))
            {
              // otherwise use the admin setting to set the appropriate values
              // it is possible for there not to be an admin level setting in the map if the setting is for a missing
              // setting type/event type for the user (resulting which, we'll use the values we set a little while ago)
              setting.setCanUserChange(adminSetting.getCanUserChange());
              setting.setIsEnabled(adminSetting.getIsEnabled());
            }

            // add the localized name and then go through the typical checks to see if we should add this to
            // the map.

            DiscoverableModuleSettingEvent event = eventNames.getValue();

            // We need to compare the list of roles applicable for a certain event type 
            // with the list of roles available at the current user context. The setting
            // is only added if user and event have at least one role in common.
            boolean includeProperty = true;
            Set<Role> eventRoles = null;
            if (_applicableRoles != null)
            {
              if (event != null && event.getApplicableRoles() != null)
              {
                // instantiate and populate 
                eventRoles = new HashSet<Role>(event.getApplicableRoles());
              }
              // Unlike addDefaultsToAdminMap, the role-intersection result is computed in a single
              // expression, but it gives the same outcome: no declared roles or no overlap means
              // excluded.
              if (null != eventRoles)
              {
                eventRoles.retainAll(_applicableRoles);
              }

              // Event has no role in common with the user's roles. Hence exclude.
              includeProperty = (null != eventRoles && !eventRoles.isEmpty());
            }
            if (includeProperty)
            {

              // Check if the setting tool is available at higher level.
              includeProperty = hasAccessToSettingTool(setting.getEventType(),event.getParentToolType(), _settingLevel, _contextType,
                  _userId, _courseId);
              if (includeProperty)
              {
                NotificationGeneralSetting.GeneralSettingLevel generalSettingLevel =
                    NotificationGeneralSetting.GeneralSettingLevel.USER_CONTEXT_GLOBAL;
                NotificationMethodSetting.ContextType contextType = _contextType;
                if (_settingLevel.equals(NotificationMethodSetting.SettingLevel.ADMIN))
                {
                  generalSettingLevel = NotificationGeneralSetting.GeneralSettingLevel.ADMIN;
                  contextType = null;
                }
                // if email, then check if its also enabled in global/instructor settings
                includeProperty = !setting.getMethodType().equals("EM")
                    || isEmailEnabled(setting.getEventType(), generalSettingLevel, _userId, contextType);
                if (includeProperty)
                {
                  setting.setLocalizedMethodName(event.getLocalizedEventName());
                  methodTypeSettingMap.put(characteristics.getKey(), setting);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Retrieve the characteristics of the registered and internal distributors.
   * 
   * @return
   */
  private List<DistributorCharacteristics> getDistributorCharacteristics()
  {
    List<DistributorCharacteristics> distributorCharacteristics = new ArrayList<DistributorCharacteristics>();
    // A new list is built on every call, and it is called once per event type. The distributor
    // order sets the order in which defaults are checked.
    for (Distributor distributor : DistributorFactory.getRegisteredAndInternalDistributors())
    {
      distributorCharacteristics.add(distributor.getDistributorCharacteristics());
    }
    return distributorCharacteristics;
  }

  /**
   * Check whether the user has access to the setting and set its localized name if so.
   * 
   * @param setting
   */
  private boolean userHasAccess(NotificationMethodSetting setting)
  {
    boolean includeProperty = false;
    String sourceType = setting.getSourceType();
    String eventType = setting.getEventType();

    // Settings whose source type is not discovered, or whose source has no events, are rejected
    // without a log entry; an unknown event type is logged.
    Map<String, DiscoverableModuleSettingEvent> eventTypeToEventMap = _localizedMethodNameMap.get(sourceType);
    if (eventTypeToEventMap != null && !eventTypeToEventMap.isEmpty())
    {

      DiscoverableModuleSettingEvent event = eventTypeToEventMap.get(eventType);
      if (event != null)
      {
        includeProperty = true;
        Set<Role> eventRoles = null;
        // Compare the roles here if filtering criteria present
        if (_applicableRoles != null)
        {
          // As in the default builders, an event that declares no roles is excluded.
          eventRoles = event.getApplicableRoles() == null ? new HashSet<Role>() : new HashSet<Role>(event.getApplicableRoles());
          eventRoles.retainAll(_applicableRoles);
          // Event has no role in common with the user's roles. Hence exclude.
          includeProperty = !eventRoles.isEmpty();
        }

        if (includeProperty)
        {
          // Check if the setting tool is available at current level.
          includeProperty = hasAccessToSettingTool(setting.getEventType(),event.getParentToolType(), _settingLevel,
              _contextType, _userId, _courseId);
          if (includeProperty)
          {
            NotificationGeneralSetting.GeneralSettingLevel generalSettingLevel =
                NotificationGeneralSetting.GeneralSettingLevel.USER_CONTEXT_GLOBAL;
            NotificationMethodSetting.ContextType contextType = _contextType;
            if (_settingLevel.equals(NotificationMethodSetting.SettingLevel.ADMIN))
            {
              generalSettingLevel = NotificationGeneralSetting.GeneralSettingLevel.ADMIN;
              contextType = null;
            }
            // if email, then check if its also enabled in global/instructor settings
            if (setting.getMethodType() != null)
            {
              includeProperty = !setting.getMethodType().equals("EM")
                  || isEmailEnabled(setting.getEventType(), generalSettingLevel, _userId, contextType);
            }
            if (includeProperty)
            {
              setting.setLocalizedMethodName(event.getLocalizedEventName());
              // null the ID if the settings are inherited from the admin level
              if (_inherit) {
                setting.setId(null);
              }
            }
          }
        }
      } else
      {
        NautilusToolbox.logWarning("Failed to find DiscoverableModuleSettingEvent for event type: " + eventType, null);
      }
    }
    return includeProperty;
  }

  /**
   * Check if the setting tool is available at a higher level
   * 
   * @param eventType
   * @param parentTool
   * @param settingLevel
   * @param contextType
   * @param userId
   * @param courseId
   * @return
   */
  private static boolean hasAccessToSettingTool(String eventType, CourseNavigationApplicationType parentTool,
      NotificationMethodSetting.SettingLevel settingLevel, NotificationMethodSetting.ContextType contextType, Id userId, Id courseId)
  {
    boolean hasAccess = isParentToolAvailable(parentTool, settingLevel, contextType, courseId);
    if (hasAccess)
    {
      if (settingLevel.equals(NotificationMethodSetting.SettingLevel.USER_CONTEXT_SPECIFIC))
      {
        // check EWS system entitlements
        if (eventType.equals(NonEventMethodSetting.EWS.getEventType()))
        {
          hasAccess = InternalNotificationStoreManagerFactory.getInstance()
              .hasEntitlementForEwsNotification(userId, courseId);
        }
      }
    }
    return hasAccess;
  }

  /**
   * Check if parent tool is available to the user
   * 
   * @param parentTool
   * @param settingLevel
   * @param contextType
   * @param courseId
   * @return
   */
  private static boolean isParentToolAvailable(CourseNavigationApplicationType parentTool,
      NotificationMethodSetting.SettingLevel settingLevel, NotificationMethodSetting.ContextType contextType, Id courseId)
  {
    boolean isAvailable = false;
    try {
      // Events without a parent tool are always available. With an unknown setting level or
      // context type, availability stays false.
      if (parentTool == null)
      {
        isAvailable = true;
      }
      else if (settingLevel.equals(NotificationMethodSetting.SettingLevel.ADMIN)
          || settingLevel.equals(NotificationMethodSetting.SettingLevel.USER_GLOBAL))
      {
        if (contextType.equals(NotificationMethodSetting.ContextType.COURSE))
        {
          isAvailable = NavigationApplicationUtil.isCourseAppSystemEnabled(parentTool.getApplicationString());
        }
        else if (contextType.equals(NotificationMethodSetting.ContextType.ORG))
        {
          isAvailable = NavigationApplicationUtil.isOrgAppSystemEnabled(parentTool.getApplicationString());
        }
      }
      else if (settingLevel.equals(NotificationMethodSetting.SettingLevel.USER_CONTEXT_SPECIFIC))
      {
        if (contextType.equals(NotificationMethodSetting.ContextType.COURSE)) 
        {
          isAvailable = NavigationApplicationUtil.isCourseAppEnabled(parentTool.getApplicationString(), courseId);
        }
        else if (contextType.equals(NotificationMethodSetting.ContextType.ORG))
        {
          isAvailable = NavigationApplicationUtil.isOrgAppEnabled(parentTool.getApplicationString(), courseId);
        }
      }
    } catch (Exception e)
    {
      isAvailable = false;
      NautilusToolbox.logError("Failed to find parent tool availability for: " + parentTool, e);
    }
    return isAvailable;
  }

  /**
   * Add to method settings map
   * 
   * @param setting
   */
  private void addToMethodsMap(NotificationMethodSetting setting)
  {
    if (setting != null)
    {
      String contextKey = setting.getContextType().getMappingKey();
      String sourceType = setting.getSourceType();
      String eventType = setting.getEventType();

      Map<String, Map<String, Map<String, NotificationMethodSetting>>> sourceTypeMap = this._methodSettings
          .get(contextKey);

      if (sourceTypeMap == null)
      {
        sourceTypeMap = new HashMap<String, Map<String, Map<String, NotificationMethodSetting>>>();
        this._methodSettings.put(contextKey, sourceTypeMap);
      }

      Map<String, Map<String, NotificationMethodSetting>> eventTypeMap = sourceTypeMap.get(sourceType);
      if (eventTypeMap == null)
      {
        eventTypeMap = new HashMap<String, Map<String, NotificationMethodSetting>>();
        sourceTypeMap.put(sourceType, eventTypeMap);
      }

      Map<String, NotificationMethodSetting> methodTypeMap = eventTypeMap.get(eventType);
      if (methodTypeMap == null)
      {
        methodTypeMap = new HashMap<String, NotificationMethodSetting>();
        eventTypeMap.put(eventType, methodTypeMap);
      }

      // A null method type is stored under "ALL-METHOD" so the event-wide row does not collide
      // with per-distributor keys.
      String methodType = (setting.getMethodType() == null) ? "ALL-METHOD" : setting
          .getMethodType();
      methodTypeMap.put(methodType, setting);
    }
  }

  /**
   * Returns the setting for the current context, user and attribute name
   * 
   * @param attribute
   * @param settingLevel
   * @param userId
   * @param contextType
   * @return
   */
  public static NotificationGeneralSetting getGeneralSetting(AdminAttribute attribute,
      NotificationGeneralSetting.GeneralSettingLevel settingLevel, Id userId, NotificationMethodSetting.ContextType contextType)
  {
    NautilusToolbox.assertNotNull(attribute, "attribute");
    NautilusToolbox.assertNotNull(settingLevel, "settingLevel");
    String attributeName = attribute.getName();
    
    NotificationGeneralSetting generalSetting;
    if (settingLevel.equals(NotificationGeneralSetting.GeneralSettingLevel.USER_CONTEXT_GLOBAL))
    {
      NautilusToolbox.assertParam(Id.isValid(userId), "userId", "Invalid user id");
      NotificationGeneralSetting userSetting = loadGeneralSetting(attributeName, settingLevel, userId, contextType);
      if (userSetting == null)
      {
        generalSetting = getAdminGeneralSetting(attributeName);
        // Inherited admin values are returned without an id, so saving them creates a user-level
        // row instead of overwriting the admin one.
        generalSetting.setId(null);
      } else
      {
        generalSetting = userSetting;
      }
    } else
    {
      generalSetting = getAdminGeneralSetting(attributeName);
    }
    return generalSetting;
  }

  /**
   * Load and get the admin version of the general setting. If none is stored, the default for the attribute is used.
   *    
   * @param attributeName
   * @return
   */
  private static NotificationGeneralSetting getAdminGeneralSetting(String attributeName)
  {
    // An empty name fails here before any lookup. An unknown name reaches the database first and
    // then fails only if no admin row exists.
    NautilusToolbox.assertParam(StringUtil.notEmpty(attributeName), "attributeName", "Invalid attribute name");
    NotificationGeneralSetting adminSetting = loadGeneralSetting(attributeName,
        NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
    if (adminSetting == null)
    {
      // Admin should never be null.
      // Make sure the attribute is valid
      AdminAttribute attribute = AdminAttribute.getAttributeByName(attributeName);
      if (attribute == null)
      {
        String message = getLocalizedString(INVALID_ATTRIBUTE_NAME_ERROR, new String[] {attributeName});
        NautilusToolbox.logError("Failed to get General Setting because the attribute name: " + attributeName
            + " is invalid.", null);
        throw new NotificationException(message);
      }
      adminSetting = getDefaultAdminGeneralSetting(attribute);
    }
    return adminSetting;
  }

  /**
   * Load the general setting
   * 
   * @param attributeName
   * @param settingLevel
   * @param userId
   * @param contextType
   * @return
   */
  private static NotificationGeneralSetting loadGeneralSetting(String attributeName,
      NotificationGeneralSetting.GeneralSettingLevel settingLevel, Id userId, NotificationMethodSetting.ContextType contextType)
  {
    return _generalSettingsDao.loadByAttributeAndSettingLevel(attributeName, settingLevel, userId, contextType);
  }

  /**
   * Returns the default admin setting for the attribute.
   * 
   * @param attribute
   * @return
   */
  private static NotificationGeneralSetting getDefaultAdminGeneralSetting(AdminAttribute attribute)
  {
    NotificationGeneralSetting adminSetting = new NotificationGeneralSetting();
    adminSetting.setId(null);
    adminSetting.setAttributeName(attribute.getName());
    adminSetting.setAttributeValue(attribute.getDefaultValue());
    adminSetting.setCanUserChange(attribute.getDefaultCanUserChange());
    adminSetting.setLocalizedAttributeName(getLocalizedString(attribute.getResourceKey()));
    adminSetting.setGeneralSettingLevel(NotificationGeneralSetting.GeneralSettingLevel.ADMIN);
    return adminSetting;
  }

  /**
   * Returns the general settings.
   * 
   * @param settingLevel
   * @param userId
   * @param contextType
   * @return
   */
  public static Map<String, NotificationGeneralSetting> getGeneralSettings(
      NotificationGeneralSetting.GeneralSettingLevel settingLevel, Id userId, NotificationMethodSetting.ContextType contextType)
  {
    NautilusToolbox.assertNotNull(settingLevel, "settingLevel");
    Map<String, NotificationGeneralSetting> generalSettingsMap;
    if (settingLevel.equals(NotificationGeneralSetting.GeneralSettingLevel.USER_CONTEXT_GLOBAL))
    {
      NautilusToolbox.assertParam(Id.isValid(userId), "userId", "Invalid user id");
      NautilusToolbox.assertNotNull(contextType, "contextType");

      Map<String, NotificationGeneralSetting> userSettingsMap = loadGeneralSettings(settingLevel, userId, contextType);
      if (userSettingsMap == null || userSettingsMap.isEmpty())
      {
        generalSettingsMap = getAdminGeneralSettings();
        for (NotificationGeneralSetting generalSetting : generalSettingsMap.values())
        {
          generalSetting.setId(null);
        }
      } else
      {
        generalSettingsMap = userSettingsMap;
      }
    } else
    {
      generalSettingsMap = getAdminGeneralSettings();
    }
    return generalSettingsMap;
  }

  /**
   * Get the admin version of the setting. If it is null then generate the map with the default values
   * 
   * @return
   */
  private static Map<String, NotificationGeneralSetting> getAdminGeneralSettings()
  {
    Map<String, NotificationGeneralSetting> adminSettings = loadGeneralSettings(
        NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
    // check to see if we are missing any of the attributes and get the default setting for the missing attribute
    if (adminSettings == null || adminSettings.isEmpty()
        || adminSettings.size() < NotificationGeneralSetting.AdminAttribute.values().length)
    {
      if (adminSettings == null)
      {
        adminSettings = new HashMap<String, NotificationGeneralSetting>();
      }

      // add all the defaults for missing attributes
      AdminAttribute[] attributes = AdminAttribute.values();
      for (int i = 0; i < attributes.length; ++i)
      {
        if (!adminSettings.containsKey(attributes[i].getName()))
        {
          // the database does not contain the attribute so we'll create a default value
          NotificationGeneralSetting adminSetting = getDefaultAdminGeneralSetting(attributes[i]);
          adminSettings.put(adminSetting.getAttributeName(), adminSetting);
        }
      }
    }
    return adminSettings;
  }

  /**
   * Load the general settings into a map by attribute name.
   * 
   * @param settingLevel
   * @param userId
   * @param contextType
   * @return
   */
  private static Map<String, NotificationGeneralSetting> loadGeneralSettings(
      NotificationGeneralSetting.GeneralSettingLevel settingLevel, Id userId, NotificationMethodSetting.ContextType contextType)
  {
    Map<String, NotificationGeneralSetting> settingsMap = null;
    try
    {
      List<NotificationGeneralSetting> settingsList = _generalSettingsDao.loadBySettingLevel(settingLevel, userId,
          contextType);
      if (settingsList != null && !settingsList.isEmpty())
      {
        settingsMap = new HashMap<String, NotificationGeneralSetting>();
        for (NotificationGeneralSetting setting : settingsList)
        {
          // Rows with a null value are skipped, so getAdminGeneralSettings refills those
          // attributes with defaults.
          if (setting.getAttributeValue() != null)
          {
            settingsMap.put(setting.getAttributeName(), setting);
          }
        }
      }
    } catch (PersistenceRuntimeException pre)
    {
      if (pre.getIsKeyNotFoundException())
      {
        // return null if setting is not found.
        settingsMap = null;
      } else
      {
        // rethrow the exception.
        throw pre;
      }
    }
    return settingsMap;
  }

  /**
   * Return the localized string from resource bundle for the give message key.
   * 
   * @param msgKey
   * @return
   */
  private static String getLocalizedString(String msgKey)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("nautilus");
    return bundle.getString(msgKey);
  }

  /**
   * Return the localized string from resource bundle for the give message key and argument.
   * 
   * @param msgKey
   * @param args
   * @return
   */
  private static String getLocalizedString(String msgKey, String[] args)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("nautilus");
    return bundle.getString(msgKey, args);
  }

  /**
   * Used by admin setting save.
   * 
   * @param inputSetting
   * @param currentSetting
   * @throws Exception
   */
  private static void saveAdminMethodSetting(NotificationMethodSetting inputSetting,
      NotificationMethodSetting currentSetting) throws Exception
  {
    String methodType = inputSetting.getMethodType();

    Id currentSettingId = currentSetting.getId();
    boolean currentCanUserChange = currentSetting.getCanUserChange();
    boolean currentIsEnabled = currentSetting.getIsEnabled();

    // A null method type is the event-wide row. An existing one is deleted and a missing one is
    // created, so saving this row toggles it.
    if (methodType == null)
    {
      // Delete all the existing instances if there are any.
      if (Id.isValid(currentSettingId))
      {
        _methodSettingsDao.deleteById(currentSettingId);
      } else if (!Id.isValid(currentSettingId))
      {
        // persist this setting so that admin creates
        // settings record for all the available distributors for a
        // <sourceType, eventType, settingLevel, contextType>.
        _methodSettingsDao.persist(inputSetting);
      }
    } else
    {
      // Only persist if the input is different from the current
      if (!Id.isValid(currentSettingId) || inputSetting.getIsEnabled() != currentIsEnabled)
      {
        currentSetting.setCanUserChange(inputSetting.getCanUserChange());
        currentSetting.setIsEnabled(inputSetting.getIsEnabled());

        _methodSettingsDao.persist(currentSetting);
      }
      
      
      // sync up all the settings to match the CAN_USER_CHANGE setting
      // IS_ENABLED will be synched up for the USER_GLOBAL setting...the USER_CONTEXT_SPECIFIC settings will not be changed
      // right now. If current id in inputted setting is null, should default to setting all the users off and users 
      // have to explicitly turn it back on
      if (!inputSetting.getCanUserChange()
          || currentCanUserChange != inputSetting.getCanUserChange())
      {
        currentSetting.setCanUserChange(inputSetting.getCanUserChange());
        currentSetting.setIsEnabled(inputSetting.getIsEnabled());
        _methodSettingsDao.updateCanUserChangeByNotificationTypeAndContext(currentSetting, true, false);
      }
      
      // if we just turned an enabled "users can change" setting into a "users cannot change" setting, then we'll
      // delete all records for notification types that are disabled at the USER_GLOBAL or USER_CONTEXT_SPECIFIC level
      if (currentCanUserChange != inputSetting.getCanUserChange() 
          && inputSetting.getIsEnabled() 
          && !inputSetting.getCanUserChange())
      {
        // delete all records that conflict with this admin setting
        NotificationMethodSetting settingCopy = new NotificationMethodSetting(inputSetting);
        // The settingCopy is used with each user level in turn so that disabled user rows at both
        // levels are removed.
        settingCopy.setSettingLevel(SettingLevel.USER_GLOBAL);
        _methodSettingsDao.removeUserLevelNotificationOffMethodSettings(settingCopy);
        settingCopy.setSettingLevel(SettingLevel.USER_CONTEXT_SPECIFIC);
        _methodSettingsDao.removeUserLevelNotificationOffMethodSettings(settingCopy);
      }
    }
  }

  /**
   * Used by user save.
   * 
   * @param inputSetting
   * @param currentAdminSetting
   * @param userId
   * @param courseId
   * @throws Exception
   */
  private static void saveUserLevelMethodSetting(NotificationMethodSetting inputSetting,
      NotificationMethodSetting currentAdminSetting, Id userId, Id courseId) throws Exception
  {

    NotificationMethodSetting currentUserGlobalSetting = null;
    switch (inputSetting.getSettingLevel())
    {
      case ADMIN:
        // This assertion is expected to throw, so ADMIN never reaches the persistence steps below.
        NautilusToolbox.assertParam(false, "settingLevel",
            "Invalid setting level ADMIN set for saving user level method settings");
        break;
      case USER_GLOBAL:
        NautilusToolbox.assertParam(Id.isValid(userId), "userId",
            "Invalid user id for saving USER_CONTEXT_GLOBAL/USER_CONTEXT_SPECIFIC method settings");
        NautilusToolbox.assertParam(null == courseId, "courseId", "Course id should not be set for saving USER_GLOBAL method settings");
        break;
      case USER_CONTEXT_SPECIFIC:
        NautilusToolbox.assertParam(Id.isValid(userId), "userId",
            "Invalid user id for saving USER_CONTEXT_GLOBAL/USER_CONTEXT_SPECIFIC method settings");
        NautilusToolbox.assertParam(Id.isValid(courseId), "courseId",
            "Invalid course id for saving USER_CONTEXT_SPECIFIC method settings");
        // get the user level tool preference
        currentUserGlobalSetting = getUserGlobalMethodSetting(inputSetting.getSourceType(), inputSetting.getEventType(),
            inputSetting.getContextType(), inputSetting.getMethodType(), userId);
        break;
      default:
        break;
    }

    // get the current setting and update it or create a new one for USER_CONTEXT_GLOBAL/USER_CONTEXT_SPECIFIC
    NotificationMethodSetting specificSetting = loadMethodSetting(inputSetting.getSourceType(),
        inputSetting.getEventType(), inputSetting.getContextType(), inputSetting.getMethodType(),
        inputSetting.getSettingLevel(), userId, courseId);

    if (specificSetting == null)
    {
      // A new user row is copied from the admin setting and re-owned; a null id makes persist
      // insert it instead of updating the admin row.
      specificSetting = new NotificationMethodSetting(currentAdminSetting);
      specificSetting.setOwnerUserId(userId);
      specificSetting.setSettingLevel(inputSetting.getSettingLevel());
      specificSetting.setCourseId(courseId);
      specificSetting.setId(null);
    }

    boolean currentCanUserChange = currentAdminSetting.getCanUserChange();

    // IS_ENABLED need to be updated only if it differs from its immediate higher level
    if (null == inputSetting.getMethodType())
    {
      // delete the record if the input is enabled or if it matches the same value at the global level
      if (Id.isValid(specificSetting.getId())
          && (inputSetting.getIsEnabled() 
            || (currentUserGlobalSetting != null && currentUserGlobalSetting
                .getIsEnabled() == inputSetting.getIsEnabled())))
      {
        _methodSettingsDao.deleteById(specificSetting.getId());
      }
      // create a new overriding setting if the input is disabled or differs from the user global setting
      else if (!Id.isValid(specificSetting.getId())
          && (!inputSetting.getIsEnabled() 
            || (currentUserGlobalSetting != null && currentUserGlobalSetting
                .getIsEnabled() != inputSetting.getIsEnabled())))
      {
        specificSetting.setIsEnabled(inputSetting.getIsEnabled()); 
        specificSetting.setCanUserChange(currentCanUserChange);
        _methodSettingsDao.persist(specificSetting);
      }

    } else
    {
      // Only do a persist if the current setting id is invalid or if what we are saving is different than what 
      // is already saved in the database
      if (!Id.isValid(specificSetting.getId()) 
          || (currentCanUserChange && 
              specificSetting.getIsEnabled() != inputSetting.getIsEnabled())
              || specificSetting.getCanUserChange() != currentCanUserChange )
      {
        specificSetting.setIsEnabled(inputSetting.getIsEnabled());
        specificSetting.setCanUserChange(currentCanUserChange);
        _methodSettingsDao.persist(specificSetting);
      }
    }
  }

  /**
   * Save method settings for admin and user setting level
   * 
   * @param settings
   * @param contextType
   * @param settingLevel
   * @param userId
   * @param courseId
   */
  public static void saveMethodSettings(List<NotificationMethodSetting> settings,
      NotificationMethodSetting.ContextType contextType, NotificationMethodSetting.SettingLevel settingLevel, Id userId,
      Id courseId)
  {
    if (settings != null && !settings.isEmpty())
    {
      // An empty or null list returns without asserting or touching the cache.
      NautilusToolbox.assertNotNull(contextType, "contextType");
      NautilusToolbox.assertNotNull(settingLevel, "settingLevel");

      // save the setting
      for (NotificationMethodSetting inputSetting : settings)
      {
        try
        {
          NautilusToolbox.assertParam(StringUtil.notEmpty(inputSetting.getSourceType()), "sourceType",
              "Empty source type for save method settings");
          NautilusToolbox.assertParam(StringUtil.notEmpty(inputSetting.getEventType()), "eventType",
              "Empty event type for save method settings");
          inputSetting.setContextType(contextType);
          inputSetting.setSettingLevel(settingLevel);

          // get the current admin setting
          NotificationMethodSetting currentSetting = getAdminMethodSetting(inputSetting.getSourceType(),
              inputSetting.getEventType(), contextType, inputSetting.getMethodType());

          if (settingLevel.equals(NotificationMethodSetting.SettingLevel.ADMIN))
          {
            // process the user input
            saveAdminMethodSetting(inputSetting, currentSetting);
          } else
          {
            saveUserLevelMethodSetting(inputSetting, currentSetting, userId, courseId);
          }

        } catch (Exception e)
        {
          // catch any exception and throw a NotificationException
          NautilusToolbox.logError("Failed save method setting for " + "source type: " + inputSetting.getSourceType()
              + ", event type: " + inputSetting.getEventType() + ", method type: "
              + inputSetting.getMethodType() + ", context type: " + inputSetting.getContextType().name()
              + ", setting level: " + inputSetting.getSettingLevel().name() + ", userId: "
              + inputSetting.getOwnerUserId() + ", courseId: " + inputSetting.getCourseId(), e);
          // The first failing setting aborts the loop. Settings already saved stay saved and the
          // cache is not cleared.
          throw new NotificationException(getLocalizedString(FAILED_TO_SAVE_ERROR), e);
        }

      }

      // clear out the cache for us to refresh the cache.
      if (settingLevel.equals(NotificationMethodSetting.SettingLevel.ADMIN))
      {
        // remove admin settings from cache
        NotificationContextMethodSettingsCache.getInstance().removeAdminMethodSettings();
      } else
      {
        // remove user settings from cache
        NotificationContextMethodSettingsCache.getInstance().removeUserMethodSettings(settingLevel, userId, courseId);
      }
    }
  }

  /**
   * Finds out if the notification method is enabled for the course user.
   * <br>
   * <br>We need to check if, notifications are enabled for the user by doing following checks
   * <br>
   * Check that notifications is allowed by admin.
   * <br>check that user has not disabled notifications.
   * <br>check that notification center is available for notification
   * <br>check the availability of the tool itself to user.
   * <br>check that notification method is available and allowed for user.
   * <br>
   * 
   * @param sourceType
   * @param inEventType
   * @param contextType
   * @param methodType
   * @param userId
   * @param courseId
   * @return
   */
  public static InternalNotificationStoreManager.NotificationMethodEnabledInfo isNotificationMethodEnabledForCourseUser(String sourceType,
      String inEventType, NotificationMethodSetting.ContextType contextType, String methodType, Id userId,
      Id courseId)
  {
    NautilusToolbox.assertParam(Id.isValid(userId), "userId",
        "Invalid user id for getting USER_CONTEXT_SPECIFIC method settings");
    NautilusToolbox.assertParam(Id.isValid(courseId), "courseId",
        "Invalid course id for getting USER_CONTEXT_SPECIFIC method settings");
    NautilusToolbox.assertParam(StringUtil.notEmpty(sourceType), "sourceType",
        "Invalid source type for getting USER_CONTEXT_SPECIFIC method settings");
    NautilusToolbox.assertParam(StringUtil.notEmpty(inEventType), "eventType",
        "Invalid event type for getting USER_CONTEXT_SPECIFIC method settings");
    NautilusToolbox.assertNotNull(contextType, "contextType");
    NautilusToolbox.assertNotNull(methodType, "methodType");

    boolean isNotificationMethodEnabledForCourseUser = false;
    EmailSettingValue emailSetting = null;

    // the event type could belong to an old tool and have a new tool that registered in it's place. find out
    // the name of the registered event type
    String eventType = NotificationSettingsHelper.getRegisteredEventType(sourceType, inEventType);

    // get the admin notification method setting
    NotificationMethodSetting adminOverrideSetting = getAdminMethodSetting(sourceType, eventType, contextType, null);
    // These are cheap global checks first: admin enablement, distributor availability, the admin
    // event-wide flag, and then course membership, which can throw.
    if (isNotificationsEnabled()
        && DistributionManagerImpl.isDistAvailable(methodType, userId)
        && adminOverrideSetting.getIsEnabled() && isAvailableToCourseRole(userId, courseId))
    {
      // add the parent tool check
      CourseNavigationApplicationType parentTool = getParentTool(sourceType, eventType);
      boolean hasAccessToSetting = parentTool == null
          || hasAccessToSettingTool(eventType, parentTool,
              NotificationMethodSetting.SettingLevel.USER_CONTEXT_SPECIFIC, contextType, userId, courseId);
      boolean isGeneralSettingsEnabled = true; // true unless a general setting of the method disables it

      // check the general settings
      if (methodType.equals("EM"))
      {
        EmailSettingValue value = NotificationSettingsHelper.getEmailSettingValue(eventType,
            GeneralSettingLevel.USER_CONTEXT_GLOBAL, userId, contextType);
        // The email value is kept so the caller learns the delivery mode. It is reported only when
        // the final result is enabled; otherwise NONE is returned.
        isGeneralSettingsEnabled = (value != EmailSettingValue.NONE);
        emailSetting = value;
      } else if (methodType.equals("TM"))
      {
        NotificationGeneralSetting phoneSetting = NotificationSettingsHelper.getGeneralSetting(AdminAttribute.SMS_SETTING,
            GeneralSettingLevel.USER_CONTEXT_GLOBAL, userId, contextType);
        isGeneralSettingsEnabled = phoneSetting.getAttributeValue() != null
            && phoneSetting.getAttributeValue().equals(SmsSettingValue.AVAILABLE.getMappingKey());
      } else if (methodType.equals("TV"))
      {
        NotificationGeneralSetting phoneSetting = NotificationSettingsHelper.getGeneralSetting(
            AdminAttribute.T2V_SETTING, GeneralSettingLevel.USER_CONTEXT_GLOBAL, userId, contextType);
        isGeneralSettingsEnabled = phoneSetting.getAttributeValue() != null
            && phoneSetting.getAttributeValue().equals(T2vSettingValue.AVAILABLE.getMappingKey());
      }

      if (hasAccessToSetting && isGeneralSettingsEnabled)
      {
        // load the USER_CONTEXT_SPECIFIC setting for all methods
        NotificationMethodSetting userDisabledSetting = loadMethodSetting(sourceType, eventType, contextType, null,
            NotificationMethodSetting.SettingLevel.USER_CONTEXT_SPECIFIC, userId, courseId);

        // now get the user or global setting for the USER_CONTEXT_SPECIFIC (do proper inheritance)
        isNotificationMethodEnabledForCourseUser = (userDisabledSetting == null || userDisabledSetting.getIsEnabled())
            && getUserSpecificMethodSetting(sourceType, eventType, contextType, methodType, userId, courseId)
                .getIsEnabled();
      }
    }
    return new InternalNotificationStoreManager.NotificationMethodEnabledInfo(isNotificationMethodEnabledForCourseUser,
        isNotificationMethodEnabledForCourseUser ? emailSetting : EmailSettingValue.NONE);
  }

  /**
   * Check if notification is available for the provided context types
   * 
   * @param distributor
   * @param sourceType
   * @param eventType
   * @param userId
   * @param contextType
   * @return
   */
  public static boolean isDistributorAvailableForNotification(Distributor distributor, String sourceType, 
      String eventType, Id userId, NotificationMethodSetting.ContextType contextType)
  {
    boolean isDistributorAvailable = true;
    // Non-event settings bypass the distributor's own check. Only email (subject to the email
    // setting) and the dashboard distributor can deliver them.
    if (NonEventMethodSetting.getSettingByEventType(eventType) != null)
    {
      // get the key for this distributor
      String distributorKey = distributor.getDistributorCharacteristics().getKey();
      if (distributorKey.equals("EM"))
      {
        // Look up email value in the USER_CONTEXT_GLOBAL for a user and in the ADMIN without a user.
        isDistributorAvailable = isEmailEnabled(eventType, ((userId == null) ?
            GeneralSettingLevel.ADMIN : 
              GeneralSettingLevel.USER_CONTEXT_GLOBAL), 
              userId, contextType);
      } else
      {
        // Distributors besides NC do not actually do anything for Non-Event notifications
        isDistributorAvailable = distributorKey.equals(DistributorFactory.FAKE_DASHBOARD_DISTRIBUTOR
            .getDistributorCharacteristics().getKey());
      }
    } else
    {
      isDistributorAvailable = distributor.isNotificationAvailable(sourceType, eventType, userId, contextType);
    }
    return isDistributorAvailable;
  }

  /**
   * Returns the notification enablement flag.
   * 
   * @return
   */
  public static boolean isNotificationsEnabled()
  {
    boolean isEnabled = false;

    NotificationGeneralSetting notificationEnabled = NotificationSettingsHelper.getGeneralSetting(
        AdminAttribute.NOTIFICATION_ENABLED, GeneralSettingLevel.ADMIN, null, null);
    // This assumes the admin value is never null. Both stored and default settings are expected to
    // carry a value.
    if (notificationEnabled.getAttributeValue().equals(Boolean.TRUE.toString()))
    {
      isEnabled = true;
    }
    return isEnabled;
  }

  /**
   * Returns whether or not submission receipting is enabled for the installation.
   * 
   * @return
   */
  public static boolean isSubmissionReceiptingEnabled()
  {
    boolean isEnabled = false;

    NotificationGeneralSetting submissionReceiptingEnabled = NotificationSettingsHelper.getGeneralSetting(
        AdminAttribute.SUBMISSION_RECEIPTING,
        GeneralSettingLevel.ADMIN, null, null);
    if (Boolean.parseBoolean(submissionReceiptingEnabled.getAttributeValue()))
    {
      isEnabled = true;
    }
    return isEnabled;
  }

  /**
   * Returns true if email is enabled for the specified event type.
   * 
   * @param eventType
   * @param settingLevel
   * @param userId
   * @param contextType
   * @return
   */
  private static boolean isEmailEnabled(String eventType, GeneralSettingLevel settingLevel, Id userId,
      NotificationMethodSetting.ContextType contextType)
  {
    return getEmailSettingValue(eventType, settingLevel, userId, contextType) != EmailSettingValue.NONE;
  }

  /**
   * Returns the email setting value enumeration for the specified event type.
   * 
   * @param eventType
   * @param settingLevel
   * @param userId
   * @param contextType
   * @return
   */
  private static EmailSettingValue getEmailSettingValue(String eventType, GeneralSettingLevel settingLevel, Id userId,
      NotificationMethodSetting.ContextType contextType)
  {
    boolean isEnabled = false;
    NotificationGeneralSetting emailSetting = NotificationSettingsHelper.getGeneralSetting(
        AdminAttribute.EMAIL_SETTING, settingLevel, userId, contextType);

    // check the NonEventMethodSetting.canSendIndividualEmail flag to make sure individual emails can be sent for
    // non-event type email notifications
    if (emailSetting.getAttributeValue() != null
        && !emailSetting.getAttributeValue().equals(EmailSettingValue.NONE.getMappingKey()))
    {
      isEnabled = true;
      NonEventMethodSetting nonEventMethodSetting = NonEventMethodSetting.getSettingByEventType(eventType);

      if (nonEventMethodSetting != null
          && emailSetting.getAttributeValue().equals(EmailSettingValue.INDIVIDUAL.getMappingKey()))
      {

        // want to check the canSendIndividualEmail value if
        // !admin setting || canUserChange == false
        boolean isAdminLevelSetting = settingLevel.equals(GeneralSettingLevel.ADMIN);
        // The per-setting individual-email flag applies to user-level reads, and to admin reads
        // only when users cannot override the value.
        if (!isAdminLevelSetting || !emailSetting.getCanUserChange())
        {
          isEnabled = nonEventMethodSetting.getCanSendIndividualEmail();
        }
      }
    }

    return (isEnabled) ? EmailSettingValue.getSettingValueByMappingKey(emailSetting.getAttributeValue())
        : EmailSettingValue.NONE;
  }

  /**
   * @param sourceType
   * @param eventType
   * @return the CourseNavigationApplicationType object for the specified sourceType and eventType.
   */
  private static CourseNavigationApplicationType getParentTool(String sourceType, String eventType)
  {
    CourseNavigationApplicationType parentTool = null;

    Map<String, DiscoverableModule> moduleMap = DiscoverableModuleFactory.Default.getModulesMap();
    DiscoverableModule module = moduleMap.get(sourceType);

    if (module != null)
    {
      parentTool = module.getParentTool();
    } else 
    {
      // check if this is for the Misc type of event.
      NonEventMethodSetting miscMethodSetting = NonEventMethodSetting.getSettingByEventType(eventType);
      if (miscMethodSetting != null)
      {
        parentTool = miscMethodSetting.getParentTool();
      }
    }

    return parentTool;
  }

  /**
   * Returns the method settings for USER_CONTEXT_SPECIFIC (User -> USER_GLOBAL -> ADMIN)
   * 
   * @param sourceType
   * @param eventType
   * @param contextType
   * @param methodType
   * @param userId
   * @param courseId
   * @return
   */
  private static NotificationMethodSetting getUserSpecificMethodSetting(String sourceType, String eventType,
      NotificationMethodSetting.ContextType contextType, String methodType, Id userId, Id courseId)
  {
    NautilusToolbox.assertParam(Id.isValid(userId), "userId",
        "Invalid user id for getting USER_CONTEXT_SPECIFIC method settings");
    NautilusToolbox.assertParam(Id.isValid(courseId), "courseId",
        "Invalid course id for getting USER_CONTEXT_SPECIFIC method settings");

    NotificationMethodSetting setting = loadMethodSetting(sourceType, eventType, contextType, methodType,
        NotificationMethodSetting.SettingLevel.USER_CONTEXT_SPECIFIC, userId, courseId);
    if (setting == null)
    {
      // check for the user global setting
      // if null get the admin and set it's id to null
      setting = getUserGlobalMethodSetting(sourceType, eventType, contextType, methodType, userId);
    }

    // TODO: Refactor. Logically this shouldn't be here. This method should simply
    // return the USER_CONTEXT_SPECIFIC setting if it exist or null.

    if (setting == null)
    {
      // use the admin method setting and clear its id
      setting = getAdminMethodSetting(sourceType, eventType, contextType, methodType);
      // The admin fallback may be an unsaved default; its id is cleared so callers never update
      // the admin row through a user path.
      setting.setId(null);
    }
    return setting;
  }

  /**
   * Returns the user global settings
   * 
   * @param sourceType
   * @param eventType
   * @param contextType
   * @param methodType
   * @param userId
   * @return
   */
  private static NotificationMethodSetting getUserGlobalMethodSetting(String sourceType, String eventType,
      NotificationMethodSetting.ContextType contextType, String methodType, Id userId)
  {
    NautilusToolbox.assertParam(Id.isValid(userId), "userId",
        "Invalid user id for getting USER_GLOBAL method settings");
    return loadMethodSetting(sourceType, eventType, contextType, methodType,
        NotificationMethodSetting.SettingLevel.USER_GLOBAL, userId, null);
  }

  /**
   * Returns the admin method setting, or a default one if none is stored
   * 
   * @param sourceType
   * @param eventType
   * @param contextType
   * @param methodType
   * @return
   */
  public static NotificationMethodSetting getAdminMethodSetting(String sourceType, String eventType,
      NotificationMethodSetting.ContextType contextType, String methodType)
  {
    // the event type could belong to an old tool and have a new tool that registered in it's place. find out
    // the name of the registered event type
    eventType = NotificationSettingsHelper.getRegisteredEventType(sourceType, eventType);

    NotificationMethodSetting setting = loadMethodSetting(sourceType, eventType, contextType, methodType,
        NotificationMethodSetting.SettingLevel.ADMIN, null, null);
    if (setting == null)
    {
      // set values that need to be set with defaults.
      setting = new NotificationMethodSetting();
      setting.setId(null);
      setting.setSourceType(sourceType);
      setting.setEventType(eventType);
      setting.setMethodType(methodType);
      setting.setContextType(contextType);

      // Set default is enabled.
      if (methodType == null || methodType.equals("DA"))
      {
        setting.setIsEnabled(true);
      } else
      {
        // Return only the availability by default settings for any missing records.
        setting.setIsEnabled(DistributorFactory.getDistributor(methodType).getDistributorCharacteristics()
            .isAvailableByDefault());
      }
      setting.setSettingLevel(NotificationMethodSetting.SettingLevel.ADMIN);
    }
    return setting;
  }

  /**
   * Will load the method setting based for key values and source event type and method type.
   * 
   * @param sourceType
   * @param eventType
   * @param contextType
   * @param methodType
   * @param settingLevel
   * @param userId
   * @param courseId
   * @return
   */
  private static NotificationMethodSetting loadMethodSetting(String sourceType, String eventType,
      NotificationMethodSetting.ContextType contextType, String methodType,
      NotificationMethodSetting.SettingLevel settingLevel, Id userId, Id courseId)
  {
    return _methodSettingsDao.loadBySourceEventContextSettingLevel(sourceType, eventType, methodType, contextType,
        settingLevel, userId, courseId);
  }

  /**
   * Resets all setting for the specified parameters.
   * 
   * @param settingLevel
   * @param contextType
   * @param userId
   * @param courseId
   */
  public static void resetMethodSettings(NotificationMethodSetting.SettingLevel settingLevel,
      NotificationMethodSetting.ContextType contextType, Id userId, Id courseId)
  {
    NautilusToolbox.assertNotNull(settingLevel, "settingLevel");
    NautilusToolbox.assertNotNull(contextType, "contextType");

    // Admin-level reset needs no user; every user-level reset must name the owner.
    if (!settingLevel.equals(NotificationMethodSetting.SettingLevel.ADMIN))
    {
      NautilusToolbox.assertParam(Id.isValid(userId), "userId", "userId is invalid for calling resetMethodSettings");
    }

    _methodSettingsDao.removeMethodSettings(settingLevel, contextType, userId, courseId);

    if (settingLevel.equals(NotificationMethodSetting.SettingLevel.ADMIN))
    {
      // remove admin cache
      NotificationContextMethodSettingsCache.getInstance().removeAdminMethodSettings();
    } else
    {
      // remove user cache
      NotificationContextMethodSettingsCache.getInstance().removeUserMethodSettings(settingLevel, userId, courseId);
    }
  }

  /**
   * Resets all general settings for the specified parameters.
   * 
   * @param settingLevel
   * @param userId
   * @param contextType
   */
  public static void resetGeneralSettings(GeneralSettingLevel settingLevel, Id userId, NotificationMethodSetting.ContextType contextType)
  {
    NautilusToolbox.assertNotNull(settingLevel, "settingLevel");

    if (!settingLevel.equals(GeneralSettingLevel.ADMIN))
    {
      NautilusToolbox.assertParam(Id.isValid(userId), "userId", "userId is invalid for calling resetGeneralSettings");
      NautilusToolbox.assertNotNull(contextType, "contextType");
    }

    _generalSettingsDao.removeGeneralSettings(settingLevel, userId, contextType);
  }

  /**
   * Save general settings for admin and user setting level
   * 
   * 
   * This method is the one that is going to be doing the hard work of keeping made actions in sync.
   * 
   * @param settings
   * @param settingLevel
   * @param userId
   * @param contextType
   */
  public static void saveGeneralSettings(List<NotificationGeneralSetting> settings, GeneralSettingLevel settingLevel,
      Id userId, NotificationMethodSetting.ContextType contextType)
  {

    Context ctx = ContextManagerFactory.getInstance().getContext();
    boolean isGuestUser = true;
    if (ctx != null)
    {
      CourseMembership membership = ctx.getCourseMembership();
      User user = ctx.getUser();
      isGuestUser = GuestUtil.isGuest(user, membership);
    }
    // guest users and requests without a context cannot change settings
    if (ctx == null || isGuestUser)
    {
      throw new NotificationException(getLocalizedString(GUEST_USER_CANNOT_CHANGE_SETTING));
    } else
    {
      if (settings != null && !settings.isEmpty())
      {
        NautilusToolbox.assertNotNull(settingLevel, "settingLevel");

        if (!settingLevel.equals(GeneralSettingLevel.ADMIN))
        {
          NautilusToolbox.assertParam(Id.isValid(userId), "userId",
              "Invalid user id passed to saveGeneralSettings for user setting leve.");
          NautilusToolbox.assertNotNull(contextType, "contextType");
        }

        // Get the current settings so we can only update the ones that have changed
        Map<String, NotificationGeneralSetting> currentSettings = getGeneralSettings(settingLevel, userId, contextType);

        for (NotificationGeneralSetting inputSetting : settings)
        {
          try
          {
            // Input attributes with no current entry are silently ignored.
            if (currentSettings.containsKey(inputSetting.getAttributeName()))
            {
              NotificationGeneralSetting currentSetting = currentSettings.remove(inputSetting.getAttributeName());
              boolean currentCanUserChange = currentSetting.getCanUserChange();
              String currentValue = currentSetting.getAttributeValue();

              inputSetting.setGeneralSettingLevel(settingLevel);

              if (settingLevel.equals(GeneralSettingLevel.ADMIN))
              {
                // TODO: add validations to checks as to whether or not the value / can user change is null or not
                // cases:
                // current value is null -> set current value to input value, set can user change
                if (!Id.isValid(currentSetting.getId()) || !StringUtil.isEqual(currentValue, inputSetting.getAttributeValue()))
                {
                  // current value does not match input value -> persist current admin setting
                  currentSetting.setOwnerUserId(null);
                  // Update the current value to what we are saving
                  currentSetting.setAttributeValue(inputSetting.getAttributeValue());
                  currentSetting.setCanUserChange(inputSetting.getCanUserChange());
                  currentSetting.setContextType(null);
                  _generalSettingsDao.persist(currentSetting);
                }
                
                // Pushing values to all users runs whenever users may not change the setting, not
                // only when the flag changed.
                if (!inputSetting.getCanUserChange() || currentCanUserChange != inputSetting.getCanUserChange())
                {
                  // since there is a change in CAN_USER_CHANGE (if CAN_USER_CHANGE == false... then all show be off and
                  // hence current value has been set to the new inputted saved setting)
                  currentSetting.setCanUserChange(inputSetting.getCanUserChange());
                  currentSetting.setAttributeValue(inputSetting.getAttributeValue());
                  // sync up the values for user global and user specific settings
                  _generalSettingsDao.updateValueAndCanUserChangeForAll(currentSetting, true);
                }
              } else
              {
                // case: current can user change is false -> do nothing, (admin setting should have already been saved)
                // case: value is the same -> do nothing
                // case: can user change is true && value is different -> persist the data
                if (Id.isValid(currentSetting.getId())
                    && (!currentCanUserChange || StringUtil.isEqual(currentValue, inputSetting.getAttributeValue())))
                {
                  // don't save anything.
                } else
                {
                  currentSetting.setOwnerUserId(userId);
                  currentSetting.setAttributeValue(inputSetting.getAttributeValue());
                  currentSetting.setGeneralSettingLevel(settingLevel);
                  currentSetting.setContextType(contextType);
                  _generalSettingsDao.persist(currentSetting);
                }
              }
            }
          } catch (Exception e)
          {
            // catch any exception and throw a NotificationException
            NautilusToolbox.logError("Failed save general setting for attribute name: "
                + inputSetting.getAttributeName() + ", attribute value: " + inputSetting.getAttributeValue()
                + ", setting level: " + inputSetting.getGeneralSettingLevel().name() + ", userId: "
                + inputSetting.getOwnerUserId(), e);
            throw new NotificationException(getLocalizedString(FAILED_TO_SAVE_ERROR), e);
          }

        }

        // currentSettings now holds the settings that were not in the input; any of them that are not
        // stored yet are persisted for the current setting level
        if (!currentSettings.isEmpty())
        {
          for (NotificationGeneralSetting setting : currentSettings.values())
          {
            // case: setting not stored yet
            if (!Id.isValid(setting.getId()))
            {
              // save current admin setting
              if (settingLevel.equals(GeneralSettingLevel.ADMIN))
              {
                setting.setOwnerUserId(null);
                setting.setGeneralSettingLevel(settingLevel);
                setting.setContextType(null);
                _generalSettingsDao.persist(setting);
              } else
              {
                setting.setOwnerUserId(userId);
                setting.setGeneralSettingLevel(settingLevel);
                setting.setContextType(contextType);
                _generalSettingsDao.persist(setting);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the current event type for the source type event type combination
   * 
   * @param sourceType
   * @param eventType
   * @return
   */
  public static String getRegisteredEventType(String sourceType, String eventType)
  {
    String registeredEventType = eventType;

    Map<String, String> eventTypeToRegisteredEventTypeMap = _sourceTypeToEventTypeTranslationMap.get(sourceType);
    if (eventTypeToRegisteredEventTypeMap != null && !eventTypeToRegisteredEventTypeMap.isEmpty())
    {
      // A mapped blank or missing entry falls back to the given type, so the result is never empty
      // when the input was not.
      registeredEventType = eventTypeToRegisteredEventTypeMap.get(eventType);
      if (StringUtil.isEmpty(registeredEventType))
      {
        // no registered event type...just use the event type
        registeredEventType = eventType;
      }
    }

    return registeredEventType;
  }

  /**
   * @param userId
   * @return set of course Ids that have custom notification settings set for them for the given userId.
   */
  public static Set<Id> getCourseIdsWithCustomMethodSettings(Id userId)
  {
    return _methodSettingsDao.loadCourseIdsWithCustomSettings(userId);
   
  }
}
