/*
 * Caches NotificationGeneralSetting objects for NotificationGeneralSettingsDAO under three kinds
 * of key: the superclass's own keys, a single-setting key per attribute, and a list key per
 * setting level. Settings are copied on the way in and on the way out, so callers never hold the
 * cached instances. UnsetNotificationGeneralSetting markers, which the DAO stores when a lookup
 * finds no row, are kept by reference. Flushing one setting removes its keys together with the
 * list for its level, so the next list load goes back to the database.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.GeneralSettingLevel;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.ContextType;
import blackboard.platform.nautilus.internal.UnsetNotificationGeneralSetting;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class caches the {@link NotificationGeneralSetting } objects and their
 * related objects in an {@link NotificationGeneralSettingsDAO }
 */
public class NotificationGeneralSettingsCache extends AbstractObjectCache<NotificationGeneralSetting> {

  /**
   * Singleton shared through getInstance; the DAO casts its inherited cache to this type.
   */
  private static final NotificationGeneralSettingsCache INSTANCE = new NotificationGeneralSettingsCache();

  private static final String CACHE_NAME = "nautilusGeneralSettingsCache";

  private static final String LOAD_BY_SETTING_LEVEL_KEY_PREFIX = "loadBySettingLevel";

  private static final String LOAD_SINGLE_SETTING_KEY_PREFIX = "loadSingleSetting";

  private static final String KEY_DELIMITER = ":";

  public static final NotificationGeneralSettingsCache getInstance() {
    return INSTANCE;
  }

  @Override
  protected String getCacheName() {
    // Name the superclass uses to find the backing cache region.
    return CACHE_NAME;
  }

  @Override
  public void put(final NotificationGeneralSetting t) {
    // The one-argument put always passes true for doNotNotifyCacheReplicators.
    put(t, true);
  }

  @Override
  public void put(final NotificationGeneralSetting t, final boolean doNotNotifyCacheReplicators) {
    // store a copy of the cached setting, not the same reference as passed into the cache
    if (t instanceof UnsetNotificationGeneralSetting) {
      // Unset markers carry no value worth copying and are stored as they are; real settings are
      // copied with the copy constructor.
      super.put(t, doNotNotifyCacheReplicators);
    } else {
      super.put(new NotificationGeneralSetting(t), doNotNotifyCacheReplicators);
    }
  }

  public void cacheBySettingLevel(final GeneralSettingLevel settingLevel,
                                  final Id userId,
                                  final ContextType contextType,
                                  final List<NotificationGeneralSetting> settings,
                                  final boolean doNotNotifyCacheReplicators) {

    // store a copy of the cached list of passed in settings.
    putList(getSettingLevelCacheKey(settingLevel, userId, contextType), copyList(settings), doNotNotifyCacheReplicators);

  }

  public List<NotificationGeneralSetting> getSettingsBySettingLevel(final GeneralSettingLevel settingLevel,
                                                                    final Id userId,
                                                                    final ContextType contextType) {

    final List<NotificationGeneralSetting> cachedSettings = getList(getSettingLevelCacheKey(settingLevel, userId, contextType));
    // A cache miss yields null, which copyList passes through, and the DAO treats null as the
    // signal to query the database.
    return copyList(cachedSettings);

  }

  public NotificationGeneralSetting getSingleSetting(final GeneralSettingLevel settingLevel,
                                                     final String attributeName,
                                                     final Id userId,
                                                     final ContextType contextType) {
    // This key matches the one getKeys adds, so any setting stored through put is found here.
    NotificationGeneralSetting cachedSetting = getByKey(getSingleSettingCacheKey(settingLevel, attributeName, userId, contextType), "");
    // Return a copy so callers cannot modify objects already in the cache; UnsetNotificationGeneralSetting
    // markers are returned as they are.
    if (null != cachedSetting && !(cachedSetting instanceof UnsetNotificationGeneralSetting)) {
      // the returned setting is a copy, not the same reference as cached
      cachedSetting = new NotificationGeneralSetting(cachedSetting);
    }
    return cachedSetting;
  }

  @Override
  public void flush(final NotificationGeneralSetting currentSetting) {

    // A null setting is ignored rather than flushed.
    if (null != currentSetting) {

      super.flush(currentSetting);

      // Also remove the cached list for this setting's level.
      flushList(getSettingLevelCacheKey(currentSetting.getGeneralSettingLevel(), currentSetting.getOwnerUserId(), currentSetting.getContextType()));
    }
  }

  public void flushSettingsBySettingLevel(final GeneralSettingLevel settingLevel, final Id ownerUserId, final ContextType contextType) {
    // Only works when the level's list is cached; if it is not, the list is null and nothing is
    // flushed. Each flush call works on a copy, which is enough because keys are built from field
    // values.
    final List<NotificationGeneralSetting> settings = getSettingsBySettingLevel(settingLevel, ownerUserId, contextType);

    if (CollectionUtils.notEmpty(settings)) {
      for (final NotificationGeneralSetting s : settings) {
        flush(s);
      }
    }
  }

  public void flushSingleSetting(final GeneralSettingLevel settingLevel, final String attributeName, final Id ownerUserId, final ContextType contextType) {
    // Removes only the single-setting key; any cached list for the same level is left in place.
    flushByKey(getSingleSettingCacheKey(settingLevel, attributeName, ownerUserId, contextType), "");
  }

  @Override
  protected List<String> getKeys(final NotificationGeneralSetting t) {
    // Adding the single-setting key lets put make the object reachable through getSingleSetting
    // and lets flush remove it.
    final List<String> keys = super.getKeys(t);
    if (null != t) {
      keys.add(getSingleSettingCacheKey(t.getGeneralSettingLevel(), t.getAttributeName(), t.getOwnerUserId(), t.getContextType()));
    }
    return keys;
  }

  private String getSettingLevelCacheKey(final GeneralSettingLevel settingLevel, final Id userId, final ContextType contextType) {
    // ADMIN keys leave out user and context, so those arguments may be null for ADMIN. For example
    // "loadBySettingLevel:<adminKey>" versus "loadBySettingLevel:<level>:<userExtId>:<context>".
    // Other levels call userId.toExternalString() and need both arguments to be non-null.
    switch (settingLevel) {
      case ADMIN:
        return StringUtil.join(new String[] { LOAD_BY_SETTING_LEVEL_KEY_PREFIX, settingLevel.getMappingKey() }, KEY_DELIMITER);
      default:
        return StringUtil.join(new String[] { LOAD_BY_SETTING_LEVEL_KEY_PREFIX, settingLevel.getMappingKey(), userId.toExternalString(), contextType.getMappingKey() }, KEY_DELIMITER);
    }
  }

  private String getSingleSettingCacheKey(final GeneralSettingLevel settingLevel, final String attributeName, final Id userId, final ContextType contextType) {

    // Same scheme as the list key, with the attribute name inserted after the level. For example
    // "loadSingleSetting:<adminKey>:<attr>" for ADMIN.
    switch (settingLevel) {
      case ADMIN:
        return StringUtil.join(new String[] { LOAD_SINGLE_SETTING_KEY_PREFIX, settingLevel.getMappingKey(), attributeName }, KEY_DELIMITER);
      default:
        return StringUtil.join(new String[] { LOAD_SINGLE_SETTING_KEY_PREFIX, settingLevel.getMappingKey(), attributeName, userId.toExternalString(), contextType.getMappingKey() }, KEY_DELIMITER);
    }

  }

  /**
   * Copy and return the settings
   * 
   * @param settings the list of settings being copied
   * @return if settings is null, a null list, otherwise the copied settings.
   */
  private List<NotificationGeneralSetting> copyList(final List<NotificationGeneralSetting> settings) {

    List<NotificationGeneralSetting> copiedSettings = null;

    if (null != settings) {
      copiedSettings = new ArrayList<NotificationGeneralSetting>(settings.size());
      for (final NotificationGeneralSetting cachedSetting : settings) {
        // Each element goes through the copy constructor, so both the list and its elements are
        // new objects.
        copiedSettings.add(new NotificationGeneralSetting(cachedSetting));
      }
    }
    return copiedSettings;
  }

}
