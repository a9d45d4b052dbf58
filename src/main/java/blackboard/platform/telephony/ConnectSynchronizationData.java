/*
 * A plain holder of the Connect synchronisation settings. The static key methods return the fixed
 * registry key strings under which the settings are stored. The instance fields carry the values
 * themselves between the manager and its callers. No key method exists for the password.
 */
package blackboard.platform.telephony;

import java.util.Calendar;

/**
 * The settings of the synchronisation of users with the Connect message gateway; all but the
 * password are kept in the system registry under the keys below.
 */
public class ConnectSynchronizationData
{
  private String _connectUserName;
  private String _connectUserPassword;
  private String _institutionSisCode;
  private String _mappingKeyField;
  private String _smsPhoneField;
  private String _t2vPhoneField;
  /**
   * Null until set. The Calendar is stored and returned as the same object, so changing it through
   * the getter also changes this data.
   */
  private Calendar _lastSynchronzationDate;

  /**
   * Each key method returns a constant string literal. Code that reads or writes the registry must
   * use these exact keys; for example, the user name is stored under "connect.username".
   */
  public static String getConnectUserNameKey()
  {
    return "connect.username";
  }

  public static String getInstitutionSisCodeKey()
  {
    return "connect.institution.sis.code";
  }

  public static String getMappingKeyFieldKey()
  {
    return "connect.mapping.key.field";
  }

  public static String getSmsPhoneFieldKey()
  {
    return "connect.sms.phone.field";
  }

  public static String getT2vPhoneFieldKey()
  {
    return "connect.t2v.phone.field";
  }

  public static String getLastSynchronzationDateKey()
  {
    return "connect.last.synchronization.date";
  }

  public String getConnectUserName()
  {
    return _connectUserName;
  }

  public void setConnectUserName( String connectUserName )
  {
    _connectUserName = connectUserName;
  }

  public String getConnectUserPassword()
  {
    // The password comes back exactly as it was set, with no masking and no copy.
    return _connectUserPassword;
  }

  public void setConnectUserPassword( String connectUserPassword )
  {
    _connectUserPassword = connectUserPassword;
  }

  public String getInstitutionSisCode()
  {
    return _institutionSisCode;
  }

  public void setInstitutionSisCode( String institutionSisCode )
  {
    _institutionSisCode = institutionSisCode;
  }

  public String getMappingKeyField()
  {
    return _mappingKeyField;
  }

  public void setMappingKeyField( String mappingKeyField )
  {
    _mappingKeyField = mappingKeyField;
  }

  public String getSmsPhoneField()
  {
    return _smsPhoneField;
  }

  public void setSmsPhoneField( String smsPhoneField )
  {
    _smsPhoneField = smsPhoneField;
  }

  public String getT2vPhoneField()
  {
    return _t2vPhoneField;
  }

  public void setT2vPhoneField( String t2vPhoneField )
  {
    _t2vPhoneField = t2vPhoneField;
  }

  public Calendar getLastSynchronzationDate()
  {
    return _lastSynchronzationDate;
  }

  public void setLastSynchronzationDate( Calendar lastSynchronzationDate )
  {
    _lastSynchronzationDate = lastSynchronzationDate;
  }
}
