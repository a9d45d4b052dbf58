/*
 * Maps one named value kept for a session onto a row of session_inds, linked to its session by id.
 * The value sits in either a short column or a long LOB column, and getValue hides which one holds
 * it.
 */
package blackboard.platform.session.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table("session_inds")
public class SessionKey extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(SessionKey.class);

  @Override
  public DataType getDataType()
  {
    // Built from the runtime class, so an instance of a subclass reports that subclass's type
    // rather than DATA_TYPE.
    return new DataType(getClass());
  }

  @Column(value="ind_name", def="SessionInd")
  private String _name;

  @Column(value="ind_value", def="SessionVal", multiByte=true)
  private String _shortValue;

  @Column(value="ind_long_value", def="SessionLongVal", multiByte=true, lob=true)
  private String _longValue;

  @Column(value="sesn_session_id", def="SessionRef")
  @RefersTo(value=BbSessionImpl.class)
  private Id _sessionId;

  public SessionKey()
  {
    // Leaves name and both values null and the session id as Id.UNSET_ID.
    this(null, null, null, Id.UNSET_ID);
  }

  public SessionKey(String name, String value, String longValue, BbSessionImpl session)
  {
    this(name, value, longValue, session.getId());
  }

  private SessionKey(String name, String value, String longValue, Id sessionId)
  {
    _name = name;
    _shortValue = value;
    _longValue = longValue;
    _sessionId = sessionId;
  }

  public String getName()
  {
    return _name;
  }

  public Id getSessionId()
  {
    return _sessionId;
  }

  public String getValue()
  {
    // The long column wins when set: long null with short "x" returns "x", while a row with both
    // set returns the long value.
    String value = _longValue;

    if (null == value)
    {
      value = _shortValue;
    }

    return value;
  }
}
