/*
 * Keeps NotificationContextMethodSettings objects, each wrapping a four-level nested map of
 * NotificationMethodSetting, in an Eh-based native cache reached through the getInstance
 * singleton. There is one admin entry under a fixed key, plus one entry for each user, keyed by
 * setting level, user and an optional course. Callers build the nested map and store it with a set
 * method. They read it back as an Optional, which is absent when nothing is cached under that key.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.persist.Id;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.impl.AbstractNativeEhCache;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.SettingLevel;

import com.google.common.base.Optional;

import java.util.Map;

/**
 * Caches notification method settings for the admin level and for users, keyed
 * by setting level, user id and optional course id.
 */
public class NotificationContextMethodSettingsCache extends AbstractNativeEhCache<String, NotificationContextMethodSettings> {

  /**
   * Created eagerly when the class loads, so every caller of getInstance shares this one cache.
   */
  private static final NotificationContextMethodSettingsCache INSTANCE = new NotificationContextMethodSettingsCache();

  private static final String CACHE_NAME = "nautilusContextMethodSettingsCache";

  private static final String ADMIN_KEY = "adminRootKey";

  public static final NotificationContextMethodSettingsCache getInstance() {
    return INSTANCE;
  }

  protected NotificationContextMethodSettingsCache() {
    super(CACHE_NAME, CacheEhService.Factory.getInstance(), Optional.absent());
  }

  public Optional<NotificationContextMethodSettings> getAdminMethodSettings() {
    return get(ADMIN_KEY);
  }

  public void setAdminMethodSettings(final Map<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> settings) {
    // The map is wrapped in a new NotificationContextMethodSettings before storing, so
    // getAdminMethodSettings returns that wrapper rather than the raw map.
    putQuiet(ADMIN_KEY, new NotificationContextMethodSettings(settings));
  }

  public void removeAdminMethodSettings() {
    // removeAll empties the whole cache, so every user entry is dropped along with the admin
    // entry.
    removeAll();
  }

  public Optional<NotificationContextMethodSettings> getUserMethodSettings(final SettingLevel settingLevel, final Id userId, final Id courseId) {
    return get(generateUserKey(settingLevel, userId, courseId));
  }

  public void setUserMethodSettings(final SettingLevel settingLevel, final Id userId, final Id courseId,
      final Map<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> settings) {
    putQuiet(generateUserKey(settingLevel, userId, courseId), new NotificationContextMethodSettings(settings));
  }

  public void removeUserMethodSettings(final SettingLevel settingLevel, final Id userId, final Id courseId) {
    remove(generateUserKey(settingLevel, userId, courseId));
  }

  private String generateUserKey(final SettingLevel settingLevel, final Id userId, final Id courseId) {
    // The key starts with the level's toString. For a user whose external id is u and a course
    // whose external id is c, it gives "LEVEL.u.c", and a null course gives "LEVEL.u". userId must
    // not be null, while courseId may be.
    return settingLevel + "." + userId.toExternalString() + (courseId == null ? "" : "." + courseId.toExternalString());
  }

}
