/*
 * Maps one row of the ws_onetime_password table. The @Table and @Column annotations bind the
 * password text and its creation time to columns for the persistence mapping, DATA_TYPE identifies
 * the class to that layer, and the row id is inherited from AbstractIdentifiable.
 */
package blackboard.platform.ws;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A password that logs a tool in once (table ws_onetime_password).
 */
@Table("ws_onetime_password")
public class WsOnetimePassword
    extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(WsOnetimePassword.class);

  @Column(value="password", multiByte = true, def="password")
  private String _password;

  @Column(value="creation_time", def="creation_time")
  private Calendar _creationTime;

  public String getPassword()
  {
    return _password;
  }

  public void setPassword(String password)
  {
    _password = password;
  }

  public Calendar getCreationTime()
  {
    return _creationTime;
  }

  public void setCreationTime(Calendar creationTime)
  {
    _creationTime = creationTime;
  }
}
