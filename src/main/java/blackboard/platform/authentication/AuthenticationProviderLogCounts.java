/*
 * Holds one persisted row of event tallies for a single authentication provider: integer counters
 * for logins, failed logins by username and by password, logouts, expirations, errors, info
 * entries and created logins, plus the times of the last clear and last entry. @Column binds each
 * field to a column. Every setter just replaces the stored value, so callers do any incrementing
 * or resetting.
 */
package blackboard.platform.authentication;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

@Table(value = "auth_provider_log_counts")
public class AuthenticationProviderLogCounts extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(AuthenticationProviderLogCounts.class);

  @Column("auth_provider_pk1")
  @RefersTo(AuthenticationProvider.class)
  private Id _authProviderId;

  @Column("login_cnt")
  private int _loginCount;

  /**
   * Failed logins are kept in two columns by cause, so a total needs both getters added together.
   */
  @Column("failed_login_username_cnt")
  private int _failedLoginCountUsername;

  @Column("failed_login_password_cnt")
  private int _failedLoginCountPassword;

  @Column("logout_cnt")
  private int _logoutCount;
	
  @Column("expire_cnt")
  private int _expireCount;
	
  @Column("error_cnt")
  private int _errorCount;
	
  @Column("info_cnt")
  private int _infoCount;
	
  @Column("login_created_cnt")
  private int _loginCreatedCount;

  @Column("last_clear_dt")
  private Calendar _lastClear;

  @Column("last_entry_dt")
  private Calendar _lastEntry;

  public Id getAuthProviderId() 
  {
    return _authProviderId;
  }

  public void setAuthProviderId(Id authProviderId) 
  {
    this._authProviderId = authProviderId;
  }

  public int getLoginCount() 
  {
    return _loginCount;
  }

  /**
   * No range check is made, so negative values or values that wrapped past Integer.MAX_VALUE are
   * stored as given.
   */
  public void setLoginCount(int loginCount) 
  {
    this._loginCount = loginCount;
  }
  public int getLogoutCount() 
  {
    return _logoutCount;
  }

  public void setLogoutCount(int logoutCount) 
  {
    this._logoutCount = logoutCount;
  }
  public int getExpireCount() 
  {
    return _expireCount;
  }

  public void setExpireCount(int expireCount) 
  {
    this._expireCount = expireCount;
  }
  public int getErrorCount() 
  {
    return _errorCount;
  }

  public void setErrorCount(int errorCount) 
  {
    this._errorCount = errorCount;
  }
  public int getInfoCount() 
  {
    return _infoCount;
  }

  public void setInfoCount(int infoCount) 
  {
    this._infoCount = infoCount;
  }
  public int getLoginCreatedCount() 
  {
    return _loginCreatedCount;
  }

  public void setLoginCreatedCount(int loginCreatedCount) 
  {
    this._loginCreatedCount = loginCreatedCount;
  }

  public Calendar getLastClear() 
  {
    return _lastClear;
  }

  public void setLastClear(Calendar lastClear) 
  {
    this._lastClear = lastClear;
  }

  public Calendar getLastEntry() 
  {
    return _lastEntry;
  }

  /**
   * The Calendar is kept by reference, not copied, so changing it afterwards alters this record.
   */
  public void setLastEntry(Calendar lastEntry) 
  {
    this._lastEntry = lastEntry;
  }	

  /**
   * The parameter shadows the field, so the this. prefix is required; without it the value would
   * be assigned to the parameter itself.
   */
  public void setFailedLoginCountUsername(int _failedLoginCountUsername) {
    this._failedLoginCountUsername = _failedLoginCountUsername;
  }

  public int getFailedLoginCountUsername() {
    return _failedLoginCountUsername;
  }

  public void setFailedLoginCountPassword(int _failedLoginCountPassword) {
    this._failedLoginCountPassword = _failedLoginCountPassword;
  }

  public int getFailedLoginCountPassword() {
    return _failedLoginCountPassword;
  }
}
