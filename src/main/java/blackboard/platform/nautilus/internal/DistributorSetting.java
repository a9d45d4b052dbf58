package blackboard.platform.nautilus.internal;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This object represents a general setting for the specification of whether
 * the user wish to be presented with messages from the specified distributor.
 */ 
@Table("eud_distributor_setting")
public class DistributorSetting extends AbstractIdentifiable 
{
  /**
   * Data type used to create Ids for this persisted class.
   */
  public static final DataType DATA_TYPE = new DataType(DistributorSetting.class);
  
  /**
   * The id of the user to whom this setting belongs.
   */
  @Column(value = "user_pk1", def = "userId")
  @RefersTo(User.class)
  private final Id _userId;

  /**
   * A string that uniquely identifies the distributor.
   */
  @Column(value = "distributor", def = "distributor")
  private String _distributor;

  /**
   * Indicates whether this distributor should be enabled.
   */
  @Column(value = "enabled_ind", def = "enabled")
  private boolean _enabled;
  
  /**
   * @return User ID
   */
  public Id getUserId()
  {
    return _userId;
  }
  
  public String getDistributor()
  {
    return _distributor;
  }
  
  public boolean isEnabled()
  {
    return _enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  /**
   * Constructs a new DistributorSetting instance.
   * 
   * @param distributorId
   *          The distributor id for which this setting is used to specify
   *          whether a distributor is enabled or disabled.
   *        
   * @param userId
   *          The user for which this setting has been defined.
   *          
   * @param enable
   *          Whether the distributor is enabled or disabled.
   */
  public DistributorSetting(String distributorId, Id userId, boolean enable)
  {
    // Stored lower case so lookups by distributor are not case-sensitive; null stays null.
    if (distributorId != null)
    {
      // The distributor id is stored as lower case
      _distributor = distributorId.toLowerCase();
    }
    else
    {
      _distributor = null;
    }

    _userId = userId;
    setEnabled(enable);
  }
  
  public DistributorSetting()
  {
    // A setting with no distributor or user is enabled by default.
    this(null, null, true);
  }
  
  public DistributorSetting(DistributorSetting setting)
  {
    this(setting.getDistributor(), setting.getUserId(), setting.isEnabled());
    // The copy keeps the source's Id, so it refers to the same stored row.
    setId(setting.getId());
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    if ((o == null) || (this.getClass() != o.getClass()))
    {
      return false;
    }

    DistributorSetting that = (DistributorSetting) o;

    // Base equality is included along with distributor, user and enabled flag.
    return new EqualsBuilder().appendSuper(super.equals(o))
        .append(this.getDistributor(), that.getDistributor()).append(this.getUserId(), that.getUserId())
          .append(this.isEnabled(), that.isEnabled()).isEquals();
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Hashes the same fields equals compares, keeping the two consistent.
    return new HashCodeBuilder(7, 31).appendSuper(super.hashCode()).append(_distributor)
        .append(_userId).append(_enabled).toHashCode();
  }
}
