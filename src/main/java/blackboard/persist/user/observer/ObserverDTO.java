/*
 * Carries a flattened view of one user for observer features: id, name parts, email, user name,
 * status flags, course count and last login time. Most members are plain field accessors. Several
 * flags are exposed both as isX and getIsX, and in each pair one form simply delegates to the
 * other. The only values computed on read are the external id string and the localized last-login
 * text.
 */
package blackboard.persist.user.observer;

import blackboard.persist.Id;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Calendar;

public class ObserverDTO implements AvailableDTO, ObserverUserType
{
  private static final long serialVersionUID = -3175162002464574460L;

  private Id _Id;

  private String _title;
  private String _lastName;
  private String _firstName;
  private String _middleName;
  private String _otherName;
  private String _suffix;

  private String _email;

  private String _userName;

  private boolean _isAvailable;
  private boolean _isDisabled;
  private boolean _isDeleted;
  /**
   * The observer and observee flags are independent, so one DTO may report both roles or neither.
   */
  private boolean _isObserver;
  private boolean _isObservee;
  private int _numCourses;
  /**
   * The current-observee flag has only getIsCurrentObservee and setIsCurrentObservee, with no isX
   * form.
   */
  private boolean _isCurrentObservee;
  private Calendar _lastLoginDate;

  /**
   * Tracks the status of the observer association, kept separate from the user's own disabled flag
   * in _isDisabled.
   */
  private boolean _isObserveeAssocDisabled;

  public boolean isAvailable()
  {
    return getIsAvailable();
  }

  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setAvailable(boolean available)
  {
    this._isAvailable = available;
  }

  public boolean isDisabled()
  {
    return getIsDisabled();
  }

  public boolean getIsDisabled()
  {
    return _isDisabled;
  }

  public void setDisabled(boolean disabled)
  {
    this._isDisabled = disabled;
  }

  public boolean isObserveeAssocDisabled()
  {
    return _isObserveeAssocDisabled;
  }

  /**
   * The delegation runs the opposite way from the other flag pairs: getIs calls is, which reads
   * the field.
   */
  public boolean getIsObserveeAssocDisabled()
  {
    return isObserveeAssocDisabled();
  }

  public void setObserveeAssocDisabled(boolean observeeAssocDisabled)
  {
    this._isObserveeAssocDisabled = observeeAssocDisabled;
  }

  public String getEmail()
  {
    return _email;
  }

  public void setEmail(String anEmail)
  {
    _email = anEmail;
  }

  public String getFirstName()
  {
    return _firstName;
  }

  public void setFirstName(String aFirstName)
  {
    _firstName = aFirstName;
  }

  public String getLastName()
  {
    return _lastName;
  }

  public void setlastName(String aLastName)
  {
    _lastName = aLastName;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    this._title = title;
  }

  public String getMiddleName()
  {
    return _middleName;
  }

  public void setMiddleName(String middleName)
  {
    this._middleName = middleName;
  }

  public String getOtherName()
  {
    return _otherName;
  }

  public void setOtherName(String otherName)
  {
    this._otherName = otherName;
  }

  public String getSuffix()
  {
    return _suffix;
  }

  public void setSuffix(String suffix)
  {
    this._suffix = suffix;
  }

  public String getUserName()
  {
    return _userName;
  }

  public void setUserName(String aUserName)
  {
    _userName = aUserName;
  }

  public Id getId()
  {
    return _Id;
  }

  public void setId(Id anId)
  {
    _Id = anId;
  }

  /**
   * Requires setId to have been called first; with a null id this throws NullPointerException.
   */
  public String getIdString()
  {
    return _Id.toExternalString();
  }

  public boolean isDeleted()
  {
    return getIsDeleted();
  }

  public boolean getIsDeleted()
  {
    return _isDeleted;
  }

  public void setDeleted(boolean deleted)
  {
    this._isDeleted = deleted;
  }

  public boolean isObservee()
  {
    return getIsObservee();
  }

  public boolean getIsObservee()
  {
    return _isObservee;
  }

  public void setObservee(boolean observee)
  {
    this._isObservee = observee;
  }

  public boolean getIsCurrentObservee()
  {
    return _isCurrentObservee;
  }

  public void setIsCurrentObservee(boolean isCurrent)
  {
    this._isCurrentObservee = isCurrent;
  }

  public boolean isObserver()
  {
    return getIsObserver();
  }

  public boolean getIsObserver()
  {
    return _isObserver;
  }

  public void setObserver(boolean observer)
  {
    this._isObserver = observer;
  }

  public Calendar getLastLoginDate()
  {
    return _lastLoginDate;
  }

  /**
   * With a null login date the result is the "status.never" string from the "common" bundle.
   * Otherwise the date and time are formatted by the current locale.
   */
  public String getLastLoginDateString()
  {
    // if no one has logged in, then getLastLoginDate() will return null.
    // Say NEVER instead of null.
    if (null == getLastLoginDate())
      return BundleManagerFactory.getInstance().getBundle("common").getString("status.never");

    // The locale is fetched on every call, so the same stored Calendar can render differently per
    // request, using MEDIUM date style and SHORT time style.
    String showDate = LocaleManagerFactory.getInstance().getLocale()
        .formatDateTime(_lastLoginDate.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.SHORT);

    return showDate;
  }

  public void setLastLoginDate(Calendar lastLoginDate)
  {
    this._lastLoginDate = lastLoginDate;
  }

  /**
   * Returns only what was last passed to setNumberCourses, 0 if never set; nothing here counts
   * courses.
   */
  public int getNumberCourses()
  {
    return _numCourses;
  }

  public void setNumberCourses(int numCourses)
  {
    this._numCourses = numCourses;
  }

}
