package blackboard.platform.nautilus.service.impl;

import blackboard.base.ListFilter;
import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.ContextType;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.SettingLevel;
import blackboard.platform.nautilus.internal.UnsetNotificationMethodSetting;
import blackboard.util.CollectionUtils;
import blackboard.util.FilteredList;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A cache for storing notification method settings.
 *
 */
public class NotificationMethodSettingsCache extends AbstractObjectCache<NotificationMethodSetting> {

  /**
   * The single shared instance; the DAO casts its cache to this class, so the DAO depends on this
   * instance being the one it is handed.
   */
  private static final NotificationMethodSettingsCache INSTANCE = new NotificationMethodSettingsCache();

  private static final String CACHE_NAME = "nautilusMethodSettingsCache";
  private static final String LOAD_BY_SETTING_LEVEL_KEY_PREFIX = "loadBySettingLevel";
  private static final String LOAD_BY_CONTEXT_TYPE_SETTING_LEVEL_KEY_PREFIX = "loadByCtxTypeSettingLevel";
  private static final String LOAD_SINGLE_SETTING_KEY_PREFIX = "loadSingleSetting";
  private static final String KEY_DELIMITER = ":";
  /**
   * Built lazily by getContextTypeFilter and shared by every caller; the filters hold no state, so
   * sharing them is harmless apart from a possible duplicate build when two threads race.
   */
  private static ListFilter _courseContextTypeFilter;
  private static ListFilter _orgContextTypeFilter;

  /**
   * Gets an instance of notification method settings cache.
   * @return NotificationMethodSettingsCache returns an instance of notification method settings cache.
   */
  public static final NotificationMethodSettingsCache getInstance() {
    return INSTANCE;
  }

  @Override
  protected String getCacheName() {
    return CACHE_NAME;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.AbstractObjectCache#put(Persistable)
   */
  @Override
  public void put(NotificationMethodSetting setting) {
    // Notifies replicators by default, matching the base put contract.
    put(setting, true);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.AbstractObjectCache#put(Persistable, boolean)
   */
  @Override
  public void put(NotificationMethodSetting setting, boolean doNotNotifyCacheReplicators) {
    // don't copy the setting if it is a UnsetNotificationMethodSetting
    if (setting instanceof UnsetNotificationMethodSetting)
      super.put(setting, doNotNotifyCacheReplicators);
    else
      super.put(new NotificationMethodSetting(setting), doNotNotifyCacheReplicators);
  }

  /**
   * Caches a list of the notification method settings at a particular setting level for a course and user.
   * 
   * @param settingLevel
   * @param courseId
   * @param userId
   * @param settings
   * @param doNotNotifyCacheReplicators
   */
  public void cacheBySettingLevel(SettingLevel settingLevel, Id courseId, Id userId,
      List<NotificationMethodSetting> settings, boolean doNotNotifyCacheReplicators) {
    // The list is copied before storing, so later changes the caller makes to its own list or
    // elements never reach the cached copy.
    putList(getSettingLevelCacheKey(settingLevel, courseId, userId), copyList(settings), doNotNotifyCacheReplicators);
  }

  /**
   * Retrieves a list of method settings at a particular setting level for a course and user.
   * If settings are unavailable will return null.
   * 
   * @param settingLevel
   * @param courseId
   * @param userId
   * @return
   */
  public List<NotificationMethodSetting> getSettingsBySettingLevel(SettingLevel settingLevel, Id courseId, Id userId) {
    List<NotificationMethodSetting> cachedSettings = getList(getSettingLevelCacheKey(settingLevel, courseId, userId));

    // Copied again on the way out so callers cannot mutate cached objects; a null (cache miss)
    // stays null, which callers use to decide to hit the database.
    return copyList(cachedSettings);
  }

  /**
   * Caches a list of the notification method settings at a particular setting level for a context type, provided for a course or organization
   * and user.
   * 
   * @param contextType
   * @param settingLevel
   * @param courseId
   * @param userId
   * @param settings
   * @param doNotNotifyCacheReplicators
   */
  public void cacheByContextAndSettingLevel(ContextType contextType, SettingLevel settingLevel, Id courseId, Id userId,
      List<NotificationMethodSetting> settings, boolean doNotNotifyCacheReplicators) {

    putList(getContextTypeSettingLevelCacheKey(contextType, settingLevel, courseId, userId), copyList(settings),
        doNotNotifyCacheReplicators);
  }

  /**
   * Retrieves a list of method settings at a particular setting level for a context type, provided for a course or organization and user.
   * If settings are unavailable will return null.
   * 
   * @param contextType
   * @param settingLevel
   * @param courseId
   * @param userId
   * @return
   */
  @SuppressWarnings("unchecked")
  public List<NotificationMethodSetting> getSettingsByContextAndSettingLevel(ContextType contextType,
      SettingLevel settingLevel, Id courseId, Id userId) {
    // A null here means a miss; an empty list means "cached, and there are none", and is returned
    // as is.
    List<NotificationMethodSetting> settings = getList(getContextTypeSettingLevelCacheKey(contextType, settingLevel,
        courseId, userId));

    // if we don't have it in this cache, try to retrieve the settings from the settings by setting level cache. Then filter on the provided
    // context type.
    if (null == settings) {
      // Falls back to the broader per-level list, which holds every context type for the same
      // level, course and user, so filtering it gives the same rows a dedicated query would.
      settings = getSettingsBySettingLevel(settingLevel, courseId, userId);

      // An empty fallback list is returned unfiltered and empty; a null one stays null and forces
      // a database load.
      if (CollectionUtils.notEmpty(settings)) {
        FilteredList<NotificationMethodSetting> filteredList = new FilteredList<NotificationMethodSetting>(settings);
        filteredList.addFilter(getContextTypeFilter(contextType));

        settings = filteredList.apply();
      }
    }

    // The filtered list already holds fresh objects from the fallback copy, so this copies a
    // second time; the extra copy does no harm.
    return copyList(settings);
  }

  /**
   * Retrieves a single notification method setting matching the provided parameters. Note that if there is no such setting, the cache has a
   * special object to represent this so we don't check the database only to find that there is no such setting again. 
   * 
   * @param settingLevel
   * @param sourceType
   * @param eventType
   * @param methodType
   * @param contextType
   * @param courseId
   * @param userId
   * @return
   */
  public NotificationMethodSetting getSingleSetting(SettingLevel settingLevel, String sourceType, String eventType,
      String methodType, ContextType contextType, Id courseId, Id userId) {
    // The empty string is the second key part the base cache pairs with the computed key;
    // flushSingleSetting must pass the same value to hit the same entry.
    NotificationMethodSetting cachedSetting = getByKey(getSingleSettingCacheKey(settingLevel, sourceType, eventType,
        methodType, contextType, courseId, userId), "");

    // The unset marker is returned uncopied; the DAO turns it into null, so callers never see it,
    // but a miss (null) and "known missing" (marker) must stay distinct here.
    if (null != cachedSetting && !(cachedSetting instanceof UnsetNotificationMethodSetting)) {
      cachedSetting = new NotificationMethodSetting(cachedSetting);
    }

    return cachedSetting;
  }

  /**
   * Flushes caches for a given method setting
   * 
   * @param setting
   */
  @Override
  public void flush(NotificationMethodSetting setting) {
    if (null != setting) {
      // Removes the entries keyed by getKeys, including the single-setting key, and then both list
      // keys whose lists could contain this setting.
      super.flush(setting);
      flushList(getContextTypeSettingLevelCacheKey(setting.getContextType(), setting.getSettingLevel(),
          setting.getCourseId(), setting.getOwnerUserId()));
      flushList(getSettingLevelCacheKey(setting.getSettingLevel(), setting.getCourseId(), setting.getOwnerUserId()));
    }
  }

  /**
   * Clears all non method settings caches related to a particular context type and setting level by flushing all method settings at a particular
   * setting level, context type, and course id and user id combination.
   * 
   * @param contextType
   * @param settingLevel
   * @param courseId
   * @param userId
   */
  public void flushSettingsByContextAndSettingLevel(ContextType contextType, SettingLevel settingLevel, Id courseId,
      Id userId) {
    // The per-level list is checked first because it covers every context type; either list gives
    // the settings whose individual keys must be flushed.
    List<NotificationMethodSetting> settings = getSettingsBySettingLevel(settingLevel, courseId, userId);

    // if we had no cache hit on the settings by setting level cache, try the context type setting level cache.
    if (null == settings) {
      // If neither list is cached, nothing is flushed: single-setting entries for rows that were
      // just deleted may then survive.
      settings = getList(getContextTypeSettingLevelCacheKey(contextType, settingLevel, courseId, userId));
    }

    // now we can flush any caches for the retrieved method settings
    if (CollectionUtils.notEmpty(settings)) {
      for (NotificationMethodSetting s : settings) {
        flush(s);
      }
    }
  }

  /**
   * Flushes the cache for a single method setting specified by the given set of parameters.
   * 
   * @param settingLevel
   * @param sourceType
   * @param eventType
   * @param methodType
   * @param contextType
   * @param courseId
   * @param userId
   */
  public void flushSingleSetting(SettingLevel settingLevel, String sourceType, String eventType, String methodType,
      ContextType contextType, Id courseId, Id userId) {
    flushByKey(getSingleSettingCacheKey(settingLevel, sourceType, eventType, methodType, contextType, courseId, userId),
        "");
  }

  /**
   * Get cache keys that potentially include the given method setting.
   * 
   * @param setting
   * @return List<String> The cache key set.
   */
  @Override
  protected List<String> getKeys(NotificationMethodSetting setting) {
    // Adds the single-setting key so that flush(setting) also evicts what getSingleSetting cached
    // for it, including the unset marker built with the same fields.
    List<String> keys = super.getKeys(setting);

    if (setting != null) {
      // single setting path
      keys.add(this.getSingleSettingCacheKey(setting.getSettingLevel(), setting.getSourceType(), setting.getEventType(),
          setting.getMethodType(), setting.getContextType(), setting.getCourseId(), setting.getOwnerUserId()));
    }

    return keys;
  }

  /**
   * Generates a key to be used for storing a single method setting. When the setting level is ADMIN, the user and course ids are ignored; when
   * the setting level is USER_GLOBAL, the course id is ignored.
   * 
   * @param settingLevel
   * @param sourceType
   * @param eventType
   * @param methodType
   * @param contextType
   * @param courseId
   * @param userId
   * @return String the cache key.
   */
  private String getSingleSettingCacheKey(SettingLevel settingLevel, String sourceType, String eventType,
      String methodType, ContextType contextType, Id courseId, Id userId) {
    String key = "";

    // The key parts must match what getKeys builds from a stored setting, or flushes miss. ADMIN
    // leaves out both ids, so a null course or user id is allowed there; USER_GLOBAL needs a
    // non-null userId and every other level needs both, or toExternalString throws.
    switch (settingLevel) {
      case ADMIN:
        key = StringUtil.join(new String[] {LOAD_SINGLE_SETTING_KEY_PREFIX, settingLevel.getMappingKey(), sourceType,
            eventType, methodType, contextType.getMappingKey() }, KEY_DELIMITER);
        break;
      case USER_GLOBAL:
        key = StringUtil.join(new String[] {LOAD_SINGLE_SETTING_KEY_PREFIX, settingLevel.getMappingKey(), sourceType,
            eventType, methodType, contextType.getMappingKey(), userId.toExternalString() }, KEY_DELIMITER);
        break;
      default:
        key = StringUtil.join(new String[] {LOAD_SINGLE_SETTING_KEY_PREFIX, settingLevel.getMappingKey(), sourceType,
            eventType, methodType, contextType.getMappingKey(), courseId.toExternalString(), userId.toExternalString() },
            KEY_DELIMITER);
        break;
    }
    return key;
  }

  /**
   * Generates a key to be used for storing a list of method settings at a particular setting level, for a course (if appropriate) and user.
   * When the setting level is ADMIN, we can safely ignore the passed in user and course ids. When the setting level is
   * USER_GLOBAL we may ignore the passed in course id. For all other setting levels, we want to use both the course id
   * and user id in generating the key.
   * 
   * @param settingLevel
   * @param courseId
   * @param userId
   * @return
   */
  private String getSettingLevelCacheKey(SettingLevel settingLevel, Id courseId, Id userId) {
    String key = "";

    // Same id rules as the single-setting key: for example USER_GLOBAL gives prefix, level key and
    // the user id joined with ":".
    switch (settingLevel) {
      case ADMIN:
        key = StringUtil.join(new String[] {LOAD_BY_SETTING_LEVEL_KEY_PREFIX, settingLevel.getMappingKey() },
            KEY_DELIMITER);
        break;
      case USER_GLOBAL:
        key = StringUtil.join(new String[] {LOAD_BY_SETTING_LEVEL_KEY_PREFIX, settingLevel.getMappingKey(),
            userId.toExternalString() }, KEY_DELIMITER);
        break;
      default:
        key = StringUtil.join(new String[] {LOAD_BY_SETTING_LEVEL_KEY_PREFIX, settingLevel.getMappingKey(),
            courseId.toExternalString(), userId.toExternalString() }, KEY_DELIMITER);
        break;
    }

    return key;
  }

  /**
   * Generates a key to be used for storing a list of method settings at a particular setting level, for a context type, course (if
   * appropriate), and user. When the setting level is ADMIN, we can safely ignore the passed in user and course ids. When the setting level
   * is USER_GLOBAL we may ignore the passed in course id. For all other setting levels, we want to use both the course
   * id and user id in generating the key.
   * 
   * @param contextType
   * @param settingLevel
   * @param courseId
   * @param userId
   * @return
   */
  private String getContextTypeSettingLevelCacheKey(ContextType contextType, SettingLevel settingLevel, Id courseId,
      Id userId) {
    String key = "";

    // The context type goes before the setting level here, and the prefix differs from the
    // per-level key, so these keys never clash with per-level keys.
    switch (settingLevel) {
      case ADMIN:
        key = StringUtil.join(new String[] {LOAD_BY_CONTEXT_TYPE_SETTING_LEVEL_KEY_PREFIX,
            contextType.getMappingKey(), settingLevel.getMappingKey() }, KEY_DELIMITER);
        break;
      case USER_GLOBAL:
        key = StringUtil.join(new String[] {LOAD_BY_CONTEXT_TYPE_SETTING_LEVEL_KEY_PREFIX,
            contextType.getMappingKey(), settingLevel.getMappingKey(), userId.toExternalString() }, KEY_DELIMITER);
        break;
      default:
        key = StringUtil.join(new String[] {LOAD_BY_CONTEXT_TYPE_SETTING_LEVEL_KEY_PREFIX,
            contextType.getMappingKey(), settingLevel.getMappingKey(), courseId.toExternalString(),
            userId.toExternalString() }, KEY_DELIMITER);
        break;
    }

    return key;
  }

  /**
   * Returns a NotificationMethodSetting list filter for the provided context type.
   * 
   * @param contextType
   * @return
   */
  private ListFilter getContextTypeFilter(ContextType contextType) {
    ListFilter filter = null;

    // Returns null for any context type other than COURSE or ORG, and FilteredList is then handed
    // a null filter.
    switch (contextType) {
      case COURSE:
        if (null == _courseContextTypeFilter)
        {
          _courseContextTypeFilter = new ListFilter()
          {
            @Override
            protected boolean passesFilter(Object listElement)
            {
              // Anything that is not a NotificationMethodSetting is dropped.
              if (listElement instanceof NotificationMethodSetting)
              {
                return ((NotificationMethodSetting)listElement).getContextType().equals(ContextType.COURSE);
              }

              return false;
            }
          };
        }

        filter = _courseContextTypeFilter;
        break;
      case ORG:
        if (null == _orgContextTypeFilter)
        {
          _orgContextTypeFilter = new ListFilter()
          {
            @Override
            protected boolean passesFilter(Object listElement)
            {
              if (listElement instanceof NotificationMethodSetting)
              {
                return ((NotificationMethodSetting)listElement).getContextType().equals(ContextType.ORG);
              }

              return false;
            }
          };
        }

        filter = _orgContextTypeFilter;
        break;
    }

    return filter;
  }

  /**
   * A deep copy of the passed in settings list.
   * 
   * @param settings
   * @return
   */
  private List<NotificationMethodSetting> copyList(List<NotificationMethodSetting> settings) {
    // A null input gives null, not an empty list, so cache misses stay visible to callers.
    List<NotificationMethodSetting> copiedSettings = null;

    if (null != settings) {
      copiedSettings = new ArrayList<NotificationMethodSetting>(settings.size());

      for (NotificationMethodSetting cachedSetting : settings) {
        // Each element is rebuilt with the copy constructor, so an UnsetNotificationMethodSetting
        // in a list would come back as a plain setting.
        copiedSettings.add(new NotificationMethodSetting(cachedSetting));
      }
    }

    return copiedSettings;
  }
}
