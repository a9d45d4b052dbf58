package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.nautilus.service.DiscoverableModuleFactory;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class NautilusMethodSettingComposite
{
  /**
   * Adds the method settings for the course.
   * Once course method settings have been added, use the isMethodEnabled() call to see
   * if a method is enabled.
   *
   * @param courseId
   * @param sourceTypeToSettingsMap Map of source type to event type to method to settings
   */
  public void addCourseMethodSettings(Id courseId, Map<String, Map<String, Map<String, NotificationMethodSetting>>> sourceTypeToSettingsMap)
  {
    // PkId.getKey below requires a valid id, so this check must run before the cast.
    NautilusToolbox.assertParam(Id.isValid(courseId), "courseId", "Invalid courseId");

    // Null or empty maps are ignored; a course with no entry reads as all methods disabled.
    if ((sourceTypeToSettingsMap != null) && (sourceTypeToSettingsMap.size() > 0))
    {
      long courseIdLong = ((PkId)courseId).getKey();

      // A second call for the same course replaces the earlier settings rather than merging them.
      _methodSettings.put(courseIdLong, sourceTypeToSettingsMap);
    }
  }

  /**
   * Indicates if a particular method is enabled for a course's event type. If the
   * specified methodKey does not exist, a value of false is returned by default.
   *
   * @param methodKey - A String key which indicates which method to check for a particular eventType
   * @param courseId - The passed in course ID
   * @param sourceType - The notification item source type
   * @param eventType
   * @returns true if the method is enabled and false otherwise.
   */
  public boolean isMethodEnabled(String methodKey, long courseId, String sourceType, String eventType)
  {
    // Only the event-type level is translated; source types and method keys are looked up exactly
    // as given.
    String registeredEventType = getEventTypeRegisteredWithSettings(sourceType, eventType);

    boolean isEnabled = false;
    Map<String, Map<String, Map<String, NotificationMethodSetting>>> sourceTypeMap = _methodSettings.get(courseId);
    
    if ((sourceTypeMap != null) && (sourceTypeMap.size() > 0))
    {
      Map<String, Map<String, NotificationMethodSetting>> eventTypeMap = sourceTypeMap.get(sourceType);

      if ((eventTypeMap != null) && (eventTypeMap.size() > 0))
      {
        Map <String, NotificationMethodSetting> methodTypeMap = eventTypeMap.get(registeredEventType);

        if ((methodTypeMap != null) && (methodTypeMap.size() > 0))
        {
          // Find the specified method; if it has no setting, the all-method key counts as enabled
          NotificationMethodSetting theMethod = methodTypeMap.get(methodKey);

          if (theMethod != null)
          {
            isEnabled = theMethod.getIsEnabled();
          }
          else if (methodKey.equals("ALL-METHOD"))
          {
            isEnabled = true;
          }
        }
      }
    }

    return isEnabled;
  }

  /**
   * Returns true if there are course method settings.
   *
   * @return
   */
  public boolean hasSettings()
  {
    return !_methodSettings.isEmpty();
  }

  /**
   * Gets the eventType that needs to be passed back to the settings DAO back-end method.
   *
   * @param sourceType
   * @param eventType
   * @return
   */
  private String getEventTypeRegisteredWithSettings (String sourceType, String eventType)
  {
    String registeredEventType = eventType;
    Map<String, String> eventTypeToRegisteredEventTypeMap = _sourceTypeToEventTypeTranslationMap.get(sourceType);

    if ((eventTypeToRegisteredEventTypeMap != null) && (eventTypeToRegisteredEventTypeMap.size() > 0))
    {
      registeredEventType = eventTypeToRegisteredEventTypeMap.get(eventType);

      // An event type with no translation falls back to its own name when its source type has a
      // translation map.
      if (StringUtil.isEmpty(registeredEventType))
      {
        registeredEventType = eventType;
      }
    }

    return registeredEventType;
  }

  // Course method settings data structure.
  private final Map <Long, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> _methodSettings = new HashMap <Long, Map<String, Map<String, Map<String, NotificationMethodSetting>>>>();

  private static Map<String, Map<String, String>> _sourceTypeToEventTypeTranslationMap = null;

  /**
   * Static init of the source type to event type map.
   */
  static
  {
    // Loaded once when the class is first used; later registrations in the factory are not seen by
    // this class.
    _sourceTypeToEventTypeTranslationMap = DiscoverableModuleFactory.Default.getEventTypeToSettingsEventTypeMap();
  }
}
