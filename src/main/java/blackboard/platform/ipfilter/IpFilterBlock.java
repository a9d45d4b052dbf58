package blackboard.platform.ipfilter;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Calendar;

/**
 * Persists the data for each IP filter block. A block occurs when the current IP address is not allowed
 * according to the list of {@link IpFilter}s.
 */
@Table("ipfilterBlocks")
public class IpFilterBlock extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(IpFilterBlock.class);

  /**
   * The user who got blocked.
   */
  @Column(value = "users_pk1")
  @RefersTo(value = User.class)
  private Id _userId;
  
  /**
   * The IP address of the user
   */
  @Column(value = "ip_address", multiByte = true)
  private String _ipAddress;

  /**
   * The date the user was blocked
   */
  @Column(value = "date_created", def = "date_created")
  @UpdateUse(Use.None)
  private Calendar _dateCreated;

  /**
   * The user's formatted name. Not persisted.
   */
  private String _formattedUserName;

  /**
   * Not persisted. This is used for displaying the number of blocks for a user on a given resource.
   */
  private int _numBlocksForUser;

  /**
   * EMPTY CONSTRUCTOR
   */
  public IpFilterBlock()
  {
    super();
  }

  /**
   * The id of the user who was blocked
   *
   * @return The user's id
   */
  public Id getUserId()
  {
    return _userId;
  }

  /**
   * The id of the user who was blocked
   *
   * @param userId The user's id
   */
  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  /**
   * The date the user got blocked
   *
   * @return The date created
   */
  public Calendar getDateCreated()
  {
    return _dateCreated;
  }

  /**
   * The date the user got blocked
   *
   * @param dateCreated The date getting set
   */
  public void setDateCreated(Calendar dateCreated)
  {
    _dateCreated = dateCreated;
  }

  /**
   * The user's formatted name, if set.
   *
   * @return The name
   */
  public String getFormattedUserName()
  {
    return _formattedUserName;
  }

  /**
   * The user's formatted name
   *
   * @param formattedUserName The name to set
   */
  public void setFormattedUserName(String formattedUserName)
  {
    _formattedUserName = formattedUserName;
  }
  
  /**
   * Formats in the system's locale rather than the user's. Throws if no creation date is set.
   */
  public String getDisplayDate()
  {
    //XXX use user locale?
    return LocaleManagerFactory.getInstance().getLocale().formatDateTime(_dateCreated.getTime(), BbLocale.Date.SHORT, BbLocale.Time.SHORT);
  }

  /**
   * The IP address of the client machine at the time of the block occurrence.
   *
   * @return The IP address
   */
  public String getIpAddress()
  {
    // Throws a NullPointerException if no IP address has been set.
    return _ipAddress.trim();
  }

  /**
   * The IP address of the client machine at the time of the block occurrence.
   *
   * @param ipAddress The IP address
   */
  public void setIpAddress(String ipAddress)
  {
    _ipAddress = ipAddress;
  }

  /**
   * The count of IpFilterBlocks for the associated user and context. This value is specific to the UI.
   *
   * @return The number of filter blocks
   */
  public int getNumBlocksForUser()
  {
    return _numBlocksForUser;
  }

  /**
   * The count of IpFilterBlocks for the associated user and context. This value is specific to the UI.
   *
   * @param numBlocksForUser The number of filter blocks
   */
  public void setNumBlocksForUser(int numBlocksForUser)
  {
    _numBlocksForUser = numBlocksForUser;
  }
}
