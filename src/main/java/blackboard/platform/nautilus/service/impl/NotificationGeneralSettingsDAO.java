package blackboard.platform.nautilus.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.GeneralSettingLevel;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.ContextType;
import blackboard.platform.nautilus.internal.UnsetNotificationGeneralSetting;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Cached DAO for querying General Settings
 */
public class NotificationGeneralSettingsDAO extends SimpleCachedDAO<NotificationGeneralSetting> {
  /**
   * Table alias of eud_general_setting table
   */
  private static final String EUD_GENERAL_SETTINGS_ALIAS = "g";

  /**
   * NotificationGeneralSettingsCache instance for caching settings
   */
  private final NotificationGeneralSettingsCache _settingsCache;

  /**
   * Constructor intialized with the NotificationGeneralSettingsCache and sets the permission target
   */
  public NotificationGeneralSettingsDAO() {
    super(NotificationGeneralSetting.class, NotificationGeneralSettingsCache.getInstance());
    getDAOSupport().setPermissionTarget("EudGeneralSettings");
    // This cast holds because the superclass was given a NotificationGeneralSettingsCache
    // instance.
    _settingsCache = (NotificationGeneralSettingsCache) _cache;
  }

  /**
   * Persists the setting and then flushes it from the cache.
   */
  @Override
  public void persist(final NotificationGeneralSetting t) throws PersistenceRuntimeException {
    try {
      super.persist(t);
    } finally {
      // Flush the cached value whether or not persisting succeeded
      _settingsCache.flush(t);
    }
  }

  /**
   * Load GeneralSetting objects for settingLevel and notification context
   * 
   * @param settingLevel target GeneralSettingLevel object to search for
   * @param userId the associated user id
   * @param contextType the notification context type for course permission query
   * @return The list of GeneralSetting objects
   */
  public List<NotificationGeneralSetting> loadBySettingLevel(final GeneralSettingLevel settingLevel, final Id userId, final ContextType contextType) {
    // A cached empty list counts as a hit, so a level with no rows is not queried again.
    List<NotificationGeneralSetting> settings = _settingsCache.getSettingsBySettingLevel(settingLevel, userId, contextType);
    if (null == settings) {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_GENERAL_SETTINGS_ALIAS);

      query.addWhere("generalSettingLevel", settingLevel);
      // ADMIN settings are global, so user and context are ignored for them.
      if (!settingLevel.equals(GeneralSettingLevel.ADMIN)) {
        query.addWhere("ownerUserId", userId);
        query.addWhere("contextType", contextType);
      }

      settings = getDAOSupport().loadList(query);

      // Cache the result so that subsequent calls do not hit DB
      _settingsCache.cacheBySettingLevel(settingLevel, userId, contextType, settings, true);
    }
    return settings;
  }

  /**
   * Load object by attributeName and settingLevel
   * 
   * @param attributeName name of the attribute to find
   * @param settingLevel target GeneralSettingLevel object to search for
   * @param userId the associated user id
   * @param contextType the notification context type for course permission query
   * @return GeneralSetting object
   */
  public NotificationGeneralSetting loadByAttributeAndSettingLevel(final String attributeName,
                                                                   final GeneralSettingLevel settingLevel,
                                                                   final Id userId,
                                                                   final ContextType contextType) {

    // check the cache for the settings object.

    NotificationGeneralSetting setting = _settingsCache.getSingleSetting(settingLevel, attributeName, userId, contextType);

    // if the cache doesn't have it, get and cache it.
    if (null == setting) {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_GENERAL_SETTINGS_ALIAS);

      query.addWhere("attributeName", attributeName);
      query.addWhere("generalSettingLevel", settingLevel);
      if (!settingLevel.equals(GeneralSettingLevel.ADMIN)) {
        query.addWhere("ownerUserId", userId);
        query.addWhere("contextType", contextType);
      }

      try {
        // A missing row is stored as an unset marker. Later lookups then skip the database, and
        // the marker is turned into null before it is returned.
        setting = getDAOSupport().load(query);
      } catch (final KeyNotFoundException knfe) {
        // Setting was not found, return an UnsetSetting
        setting = new UnsetNotificationGeneralSetting(attributeName, settingLevel, userId, contextType);
      }
      _settingsCache.put(setting);
    }

    // return null if it the setting is unset.
    return setting instanceof UnsetNotificationGeneralSetting ? null : setting;
  }

  /**
   * Delete GeneralSetting by attributeName and settingLevel
   * 
   * @param attributeName name of the attribute to find
   * @param settingLevel target GeneralSettingLevel object to search for
   * @param userId the associated user id
   * @param contextType the notification context type for course permission query
   */
  public void removeByAttributeContextSettingLevel(final String attributeName,
                                                   final GeneralSettingLevel settingLevel,
                                                   final Id userId,
                                                   final ContextType contextType) {
    // Create delete query
    final SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());

    query.addWhere("attributeName", attributeName);
    query.addWhere("generalSettingLevel", settingLevel);
    if (!settingLevel.equals(GeneralSettingLevel.ADMIN)) {
      query.addWhere("ownerUserId", userId);
      // A null contextType deletes the user's rows in every context.
      if (contextType != null) {
        query.addWhere("contextType", contextType);
      }
    }
    // The row is deleted before the cache flush, so a reader cannot reload the old row from the
    // database after the flush.
    getDAOSupport().delete(query);
    // Flush the cache
    _settingsCache.flushSingleSetting(settingLevel, attributeName, userId, contextType);
  }

  /**
   * Performs a bulk update of attribute values and the "can user change" indicator for all records of a specific setting name.
   * Flushes the cache.
   * 
   * @param setting a {@link NotificationGeneralSetting} that has the attribute's value set to update the settings to and designates a setting name to update.
   * @param updateAttributeValue true if the settings' values should be updated, false if the value is left untouched.
   * @throws PersistenceRuntimeException thrown by the DAO that is executing the ModificationQuery
   */
  public void updateValueAndCanUserChangeForAll(final NotificationGeneralSetting setting, final boolean updateAttributeValue) throws PersistenceRuntimeException {

    getDAOSupport().execute(new UpdateValueAndCanUserChangeForAll(setting, updateAttributeValue));

    // The update touches every level and user for this attribute name, so no single key can be
    // targeted and the whole cache is flushed.
    _settingsCache.flushAll();

  }

  private static class UpdateValueAndCanUserChangeForAll extends ModificationQuery {

    private NotificationGeneralSetting _setting = null;
    private boolean _updateValue = false;

    /**
     * setting must not be null and must have a non-empty attribute name. Otherwise an
     * IllegalArgumentException is thrown here, before any SQL runs.
     */
    public UpdateValueAndCanUserChangeForAll(final NotificationGeneralSetting setting, final boolean updateValue) {

      // Check arguments and throw if necessary
      if (StringUtil.notEmpty(setting.getAttributeName())) {
        _setting = setting;
        _updateValue = updateValue;
      } else {
        throw new IllegalArgumentException("Invalid arguments passed to UpdateValueAndCanUserChangeForAll of NotificationGeneralSettingsDAO.");
      }

    }

    /**
     * @return String SQL update statement with parameters
     */
    private String getSql() {
      final StringBuilder sql = new StringBuilder();
      sql.append(" UPDATE eud_general_setting ");
      sql.append(" SET can_user_change_ind=? ");

      if (_updateValue) {
        sql.append(", attribute_value=? ");
      }
      sql.append(" WHERE attribute_name=? ");

      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(final Connection con) throws SQLException {

      final PreparedStatement stmt = con.prepareStatement(getSql());

      // The indicator column stores "Y" or "N".
      final String canUserChange = _setting.getCanUserChange() ? "Y" : "N";
      stmt.setString(1, canUserChange);

      // Parameter positions depend on _updateValue. With the value included, the order is
      // indicator, value, name; without it, indicator, name. This must match getSql.
      int index = 2;

      if (_updateValue) {
        stmt.setString(index++, _setting.getAttributeValue());
      }

      stmt.setString(index, _setting.getAttributeName());

      return stmt;

    }

  }

  /**
   * Delete all GeneralSettings by settingLevel
   * 
   * @param settingLevel target GeneralSettingLevel object to search for
   * @param userId the associated user id
   * @param contextType the notification context type for course permission query
   */
  public void removeGeneralSettings(final GeneralSettingLevel settingLevel,
                                    final Id userId,
                                    final ContextType contextType) {
    // Create delete query
    final SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());

    query.addWhere("generalSettingLevel", settingLevel);
    if (!settingLevel.equals(GeneralSettingLevel.ADMIN)) {
      query.addWhere("ownerUserId", userId);
      if (contextType != null) {
        query.addWhere("contextType", contextType);
      }
    }
    getDAOSupport().delete(query);
    // Flush the cache
    _settingsCache.flushSettingsBySettingLevel(settingLevel, userId, contextType);
  }

}
