package blackboard.platform.nautilus.service.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.ContextType;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.SettingLevel;
import blackboard.platform.nautilus.internal.UnsetNotificationMethodSetting;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A Persister class for NotificationMethodSettings.
 *
 */
public class NotificationMethodSettingsDAO extends SimpleCachedDAO<NotificationMethodSetting>
{
  private static final String EUD_METHOD_SETTINGS_ALIAS = "m";

  private final NotificationMethodSettingsCache _settingsCache;

  /**
   * Creates a NotificationMethodSettingsDAO.
   */
  public NotificationMethodSettingsDAO()
  {
    // Requires the cache passed here to be a NotificationMethodSettingsCache; the cast below
    // depends on it.
    super(NotificationMethodSetting.class, NotificationMethodSettingsCache.getInstance());
    getDAOSupport().setPermissionTarget("EudMethodSettings");
    _settingsCache = (NotificationMethodSettingsCache)_cache;
  }

  /**
   * Persists a NotificationMethodSetting object.
   * 
   * @param object
   */
  @Override
  public void persist(NotificationMethodSetting object) throws PersistenceRuntimeException
  {
    try
    {
      // The flush runs in finally so that the cache is evicted even when the persist fails part
      // way through.
      super.persist(object);
    }
    finally
    {
      // since we are persisting this setting, we want to clear the cache so that when clients retrieve, they get the current values.
      _settingsCache.flush(object);
    }
  }

  /**
   * Gets the notification method settings for a context type and setting level.
   * 
   * @param contextType
   * @param settingLevel
   * @param userId
   * @param courseId
   * @return List<NotificationMethodSetting> the list of notification method settings.
   */
  @SuppressWarnings("unchecked")
  public List<NotificationMethodSetting> loadByContextAndSettingLevel(ContextType contextType, SettingLevel settingLevel,
      Id userId, Id courseId)
  {
    // try and retrieve the settings from cache
    List<NotificationMethodSetting> settings = _settingsCache.getSettingsByContextAndSettingLevel(contextType,
        settingLevel, courseId, userId);

    // if we did not find them in cache, then lets query them from the DB and cache them.
    if (null == settings)
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_METHOD_SETTINGS_ALIAS);
      query.addWhere("contextType", contextType);
      query.addWhere("settingLevel", settingLevel);

      // An invalid or null id matches rows where the column is NULL, as for admin-level settings,
      // rather than ignoring the column.
      if (Id.isValid(courseId))
      {
        query.addWhere("courseId", courseId);
      }
      else
      {
        query.addNullWhere("courseId");
      }

      if (Id.isValid(userId))
      {
        query.addWhere("ownerUserId", userId);
      }
      else
      {
        query.addNullWhere("ownerUserId");
      }

      settings = getDAOSupport().loadList(query);
      // An empty result is cached too, so a repeat lookup with no matching rows does not query
      // again; true skips notifying replicators, since this is only a cache fill.
      _settingsCache.cacheByContextAndSettingLevel(contextType, settingLevel, courseId, userId, settings, true);
    }

    return settings;
  }

  /**
   * Gets the notification method settting for a setting level.
   * 
   * @param settingLevel
   * @param userId
   * @param courseId
   * @return List<NotificationMethodSetting> the list of notification method settings.
   */
  @SuppressWarnings("unchecked")
  public List<NotificationMethodSetting> loadBySettingLevel(SettingLevel settingLevel, Id userId, Id courseId)
  {
    // try and retrieve the settings from cache
    List<NotificationMethodSetting> settings = _settingsCache.getSettingsBySettingLevel(settingLevel, courseId, userId);

    // if we did not find them in cache, then lets query them from the DB and cache them.
    if (null == settings)
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_METHOD_SETTINGS_ALIAS);
      query.addWhere("settingLevel", settingLevel);

      if (Id.isValid(courseId))
      {
        query.addWhere("courseId", courseId);
      }
      else
      {
        query.addNullWhere("courseId");
      }

      if (Id.isValid(userId))
      {
        query.addWhere("ownerUserId", userId);
      }
      else
      {
        query.addNullWhere("ownerUserId");
      }

      settings = getDAOSupport().loadList(query);
      _settingsCache.cacheBySettingLevel(settingLevel, courseId, userId, settings, true);
    }

    return settings;
  }

  /**
   * Gets a notification method setting for source type, event type, method type, context type, setting level.
   * 
   * @param sourceType
   * @param eventType
   * @param methodType
   * @param contextType
   * @param settingLevel
   * @param userId
   * @param courseId
   * @return NotificationMethodSetting the notification method setting for given arguments.
   */
  public NotificationMethodSetting loadBySourceEventContextSettingLevel(String sourceType, String eventType,
      String methodType, ContextType contextType, SettingLevel settingLevel, Id userId, Id courseId)
  {

    // Three outcomes: null means not cached, an unset marker means known to be absent, and
    // anything else is a cached copy.
    NotificationMethodSetting setting = _settingsCache.getSingleSetting(settingLevel, sourceType, eventType,
        methodType, contextType, courseId, userId);

    // if we did not find it in cache, load it from the DB, and cache whatever we find -- even a missing setting
    if (null == setting)
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_METHOD_SETTINGS_ALIAS);
      query.addWhere("sourceType", sourceType);
      query.addWhere("eventType", eventType);

      // a null method type needs an IS NULL condition
      if (methodType == null)
      {
        query.addNullWhere("methodType");
      }
      else
      {
        query.addWhere("methodType", methodType);
      }

      query.addWhere("contextType", contextType);
      query.addWhere("settingLevel", settingLevel);

      if (Id.isValid(courseId))
      {
        query.addWhere("courseId", courseId);
      }
      else
      {
        query.addNullWhere("courseId");
      }

      if (Id.isValid(userId))
      {
        query.addWhere("ownerUserId", userId);
      }
      else
      {
        query.addNullWhere("ownerUserId");
      }

      try
      {
        // Only KeyNotFoundException is caught and turned into a cached "absent" marker; other
        // persistence errors propagate and nothing is cached.
        setting = getDAOSupport().load(query);
      }
      catch (KeyNotFoundException knfe)
      {
        // if we couldn't find the setting, then construct the unset setting in order to cache this fact
        setting = new UnsetNotificationMethodSetting(userId, courseId, sourceType, eventType, methodType, contextType,
            settingLevel);
      }

      // cache the value we found
      _settingsCache.put(setting);
    }

    // The unset marker never reaches the caller; null means no such setting.
    return (setting instanceof UnsetNotificationMethodSetting) ? null : setting;
  }

  /**
   * Updates the <b>CanUserChange</b> column of eud_method_setting table for all/single rows matching the setting's notification event,
   * source, context and method type.
   * 
   * @param setting Updates all/single rows which matched the notification event, source and methodType property
   * @param updateEnabled Indicates whether the enabled indicator should also be set.
   * @param forOneUser If true, will update just the rows for setting.OwnerUserId. If false, will update all methods. 
   * @throws PersistenceRuntimeException
   */
  public void updateCanUserChangeByNotificationTypeAndContext(
      NotificationMethodSetting setting, 
      boolean updateEnabled, 
      boolean forOneUser) throws PersistenceRuntimeException
  {
    // Perform the SQL statement
    getDAOSupport().execute(new UpdateEnabledAndCanUserChangeByNotificationTypeAndContext(setting, updateEnabled, forOneUser));
    // this is a big update to do that won't give us method/event/context info to make the correct keys so flush it all
    _settingsCache.flushAll();
  }

  /**
   * Updates the can_user_change_ind column (and optionally enabled_ind) of eud_method_setting table for the rows whose notification event,
   * source, context and method type match the incoming notification method setting.
   */
  private static class UpdateEnabledAndCanUserChangeByNotificationTypeAndContext extends ModificationQuery
  {
    private NotificationMethodSetting _setting = null;
    private boolean _updateEnabled = false;
    private boolean _forOneUser = false;

    public UpdateEnabledAndCanUserChangeByNotificationTypeAndContext(
        NotificationMethodSetting setting, 
        boolean updateEnabled,
        boolean forOneUser)
    {
      //Make sure user sent in correct argument
      if ((!StringUtil.notEmpty(setting.getEventType())) ||
          (!StringUtil.notEmpty(setting.getSourceType())) ||
          (setting.getContextType() == null))
      {
        // Checked at construction so that an incomplete setting never builds an UPDATE that would
        // match too many rows.
        String msg = "Invalid arguments passed to UpdateCanUserChangeByNotificationTypeAndContext of NotificationMethodSettingsDAO.";
        throw new IllegalArgumentException(msg);
      }
      
      _setting = setting;
      _updateEnabled = updateEnabled;
      _forOneUser = forOneUser;
    }

    private String getSql()
    {
      /*
       * UPDATE eud_method_setting 
       * SET can_user_change_ind=? 
       *     [, enabled_ind = ?]
       * WHERE source_type=? 
       * AND event_type=? 
       * AND context_type=?
       * AND method_type=? 
       * [AND owner_pk1=?]
       */
      StringBuilder sql = new StringBuilder();
      sql.append(" UPDATE eud_method_setting ");
      sql.append(" SET can_user_change_ind=? ");
      if (_updateEnabled)
        sql.append(", enabled_ind=? ");
      sql.append(" WHERE source_type=? ");
      sql.append(" AND event_type=?");
      sql.append(" AND context_type=?");
      // method_type is always bound with "=", so a setting with a null method type matches no
      // rows.
      sql.append(" AND method_type=?");

      if (_forOneUser)
        sql.append(" AND owner_pk1=? ");

      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());

      // Indicator columns hold "Y" or "N".
      String canUserChange = _setting.getCanUserChange() ? "Y" : "N";
      stmt.setString(1, canUserChange);
      
      // Later parameters shift by one when enabled_ind is included, so the index is counted
      // instead of fixed.
      int index = 2;
      if (_updateEnabled) {
        String enabled = _setting.getIsEnabled() ? "Y" : "N";
        stmt.setString(index++, enabled);
      }

      stmt.setString(index++, _setting.getSourceType());
      stmt.setString(index++, _setting.getEventType());

      String strContextType = _setting.getContextType().getMappingKey();
      stmt.setString(index++, strContextType);

      String strMethodType = _setting.getMethodType();
      stmt.setString(index++, strMethodType);

      if (_forOneUser)
        Bb5Util.setId(stmt, index, _setting.getOwnerUserId());
      
      return stmt;
    }
  }

  /**
   * Removes method setings at a particular setting level, or context type provided for a course or organization and user.
   * 
   * @param contextType
   * @param settingLevel
   * @param courseId
   * @param userId
   */
  public void removeMethodSettings(SettingLevel settingLevel, ContextType contextType, Id userId, Id courseId) {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("settingLevel", settingLevel);
    query.addWhere("contextType", contextType);
    
    // ADMIN rows are deleted by level and context only. For other levels the owner is always
    // matched; an invalid course id leaves the course unfiltered, so all the user's courses are
    // removed.
    if (!settingLevel.equals(SettingLevel.ADMIN)) {
      query.addWhere("ownerUserId", userId);
      if (Id.isValid(courseId)) {
        query.addWhere("courseId", courseId);
      }
    }
    
    getDAOSupport().delete(query);
    
    // flush relevant cache entries
    _settingsCache.flushSettingsByContextAndSettingLevel(contextType, settingLevel, courseId, userId);
  }
  
  /**
   * Removes all user level notification off method settings for the given notification type/contexts.
   * 
   * @param setting
   */
  public void removeUserLevelNotificationOffMethodSettings(NotificationMethodSetting setting) throws PersistenceException{
    // Fails with IllegalArgumentException for admin-level settings, so this delete never touches
    // them.
    Preconditions.checkArgument(
        SettingLevel.USER_GLOBAL.equals(setting.getSettingLevel()) || 
        SettingLevel.USER_CONTEXT_SPECIFIC.equals(setting.getSettingLevel()),
        "The setting must be a user level method setting");
    
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    // Select rows where the method type is null
    query.getCriteria().add(query.getCriteria().isNull("methodType"));
    // Select rows whose notification type and notification context match the incoming setting
    query.getCriteria().add(query.getCriteria().equal("sourceType", setting.getSourceType()));  // notification source's type Id
    query.getCriteria().add(query.getCriteria().equal("eventType", setting.getEventType()));  // notification event's type Id
    query.getCriteria().add(query.getCriteria().equal("settingLevel", setting.getSettingLevel()));
    query.getCriteria().add(query.getCriteria().equal("contextType", setting.getContextType()));
    
    // Execute the query
    query.run();
    
    // The delete spans every owner and course, so there is no single key to evict and the whole
    // cache is cleared.
    _settingsCache.flushAll();
  }

  /**
   * Returns a list of course ids containing notification methods with custom settings
   * for the given user.
   * 
   * @param userId
   * @return Set
   */
  public Set<Id> loadCourseIdsWithCustomSettings(Id userId)
  {
    Set<Id> courseIdsSet = null;
    
    ExternalSelectQuery query =
        ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus/load.course.ids.of.user.custom.method.setting");
    query.setResultHandler(new CourseIdQueryResultHandler());
    query.setValue("userId", userId);
    
      try {
        // A KeyNotFoundException is read as no rows; any other failure is wrapped in an unchecked
        // exception.
        query.run();
      } catch (Exception e) {
        if (!(e instanceof KeyNotFoundException))
          throw new PersistenceRuntimeException(e);
      }
      
    @SuppressWarnings("unchecked")
    List<Set<Id>> results = query.getResults();
    // Returns null, not an empty set, when there are no results.
    if (results != null && !results.isEmpty()) {
      courseIdsSet = results.get(0);
    }
 
    return courseIdsSet;
  }
  
  /**
   * Collects the course ids of all result rows into a single set.
   *
   */
  private static class CourseIdQueryResultHandler implements ResultHandler
  {

    @Override
    public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
      List<Object> results = new ArrayList<Object>();
      Set<Id> courseIdsSet = new HashSet<Id>();
      
      while (rst.next())
      {
        // Rebuilds course ids from the raw primary-key column.
        Id courseId = Id.generateId(Course.DATA_TYPE, rst.getLong("crsmain_pk1"));
        courseIdsSet.add(courseId);
      }
      
      // the single result is the set of all course ids found
      results.add(courseIdsSet);

      return results;
    }
  }

}
