package blackboard.platform.authentication;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.util.UuidFactory;

import java.util.Calendar;

/**
 * The AuthenticationOneTimeLogin represents a ticket and entry code that let a
 * certain user log in.  It only works until its expiration date.
 *
 */
@Table("auth_one_time_login")
public class AuthenticationOneTimeLogin extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(AuthenticationOneTimeLogin.class);
  
  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;
  
  @Column(value= "ticket", multiByte=true)
  private String _ticket = UuidFactory.createFormattedUuid();
  
  @Column(value= "entry_code", multiByte=true)
  private String _entryCode;
  
  /**
   * Expiry is stored but not checked here; enforcement lies with whoever validates the ticket.
   */
  @Column("expiration_date")
  private Calendar _expirationDate;

  /**
   * Gets the user id who is allowed to use this login.
   * @return the _userId
   */
  public Id getUserId()
  {
    return _userId;
  }

  /**
   * Sets the user id who is allowed to use this login.
   */
  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  /**
   * Gets the ticket used by the user for logging in (not his or her actual password)
   * @return the _ticket
   */
  public String getTicket()
  {
    return _ticket;
  }
  
  /**
   * Sets the ticket used by the user for logging in (not his or her actual password)
   */
  public void setTicket(String ticket) 
  {
    _ticket = ticket;
  }
  
  /**
   * Gets the password the user will enter for this one-time login
   */
  public String getEntryCode() 
  {
    return _entryCode;
  }
  
  /**
   * Sets the password the user will enter for this one-time login
   */
  public void setEntryCode(String entryCode) 
  {
    _entryCode = entryCode;
  }
  
  /**
   * Gets the expiration date of the one time login.
   * @return the _expirationDate
   */
  public Calendar getExpirationDate()
  {
    return _expirationDate;
  }

  /**
   * Sets the expiration date of the one time login.
   */
  public void setExpirationDate(Calendar expirationDate)
  {
    _expirationDate = expirationDate;
  }
  
  

}
