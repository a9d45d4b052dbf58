/*
 * Maps a row of lti_temporary_credentials: a registration key, a password, the GUID of the tool
 * proxy they are issued for, and an expiration time. The key is stored in the reg_key column but
 * is read and written as getKey and setKey. The class only stores and returns the expiration and
 * never compares it with the current time.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A short-lived registration key and password for a tool proxy.
 */
@Table("lti_temporary_credentials")
public class LTITemporaryCredentials extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(LTITemporaryCredentials.class);

  @Column("reg_key")
  private String _regKey;

  @Column("password")
  private String _password;

  @Column("tool_proxy_guid")
  private String _toolProxyGuid;

  /**
   * The setter keeps the caller's Calendar object itself, so later changes to that object also
   * change this entity's expiration.
   */
  @Column("expiration")
  private Calendar _expiration;

  public String getKey()
  {
    return _regKey;
  }

  public void setKey(String regKey)
  {
    _regKey = regKey;
  }

  public String getPassword()
  {
    return _password;
  }

  public void setPassword(String password)
  {
    _password = password;
  }

  public void setToolProxyGuid(String toolProxyGuid)
  {
    _toolProxyGuid = toolProxyGuid;
  }

  public Calendar getExpiration()
  {
    return _expiration;
  }

  public void setExpiration(Calendar expiration)
  {
    _expiration = expiration;
  }
}
