/*
 * Persistent record of the group_attempt_log table that ties a user and a group attempt to a
 * last-access date. The plain setters and getters fill the three mapped fields. Two display
 * helpers turn those fields into text using the current locale: one gives the user's short name
 * and the other gives the access date.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Calendar;

@Table("group_attempt_log")
public class GroupAttemptLog extends AbstractIdentifiable {

  public static final DataType DATA_TYPE = new DataType(GroupAttemptLog.class);

  public static final int MAX_COMMENT_LENGTH = 80;

  public GroupAttemptLog() {}

  public void setLastAccessedDate(Calendar lastAccessedDate) {
    _lastAccessedDate = lastAccessedDate;
  }

  public Calendar getLastAccessedDate() {
    return _lastAccessedDate;
  }

  public void setUserId(Id userId) {
    _userId = userId;
  }

  public Id getUserId() {
    return _userId;
  }

  public void setGroupAttemptId(Id groupAttemptId) {
    _groupAttemptId = groupAttemptId;
  }

  public Id getGroupAttemptId() {
    return _groupAttemptId;
  }

  /**
   * @return short formatted name of the user who last accessed the attempt, or an empty string if there is none
   */
  public String getLastAccessedBy() {
    // A missing user id returns an empty string before any database lookup takes place.
    if (_userId == null) {
      return "";
    }

    // The user is loaded again on every call. Any exception from loading or formatting is rethrown
    // wrapped in an unchecked RuntimeException.
    try {
      User user = UserDbLoader.Default.getInstance().loadById(_userId);
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      return locale.formatName(user, BbLocale.Name.SHORT);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * @return the last access date formatted for the current locale, or an empty string if there is none
   */
  public String getFormattedAccessDate() {
    // An empty string comes back only if the date was set to null, because the field starts out
    // holding the time the object was created.
    if (null == _lastAccessedDate) {
      return "";
    }

    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // The date is formatted with the locale's medium date style and medium time style.
    return locale.formatDateTime(_lastAccessedDate.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
  }

  /**
   * Calendar.getInstance() sets the default to the moment of construction, so a log saved without
   * calling the setter records its creation time.
   */
  @Column("last_access_date")
  private Calendar _lastAccessedDate = Calendar.getInstance();

  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;

  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;
}
