/*
 * Holds one LTI provider domain's settings as an annotation-mapped row. Each @Column field is
 * bound to a column of blti_domain_config, and the id comes from AbstractIdentifiable's pk1. The
 * primary and secondary hosts and the usage and placement counts have no @Column, so they are not
 * mapped here. Equality is by id, inherited from AbstractIdentifiable.
 */
package blackboard.data.blti;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of an LTI tool provider domain: status, credentials and the user data sent at launch. Its hosts are kept in blti_domain_host.
 */
@Table("blti_domain_config")
public class BasicLTIDomainConfig extends AbstractIdentifiable
{
  /**
   * AbstractIdentifiable.getDataType finds this public static constant by reflection and returns
   * it, instead of building a new DataType.
   */
  public static final DataType DATA_TYPE = new DataType(BasicLTIDomainConfig.class);

  public static enum Status
  {
    Approved, NeedsApproval, Excluded
  }

  public static enum LTIType
  {
    LTI1, LTI2, All
  }

  public static enum SendUserData
  {
    Never, SslOnly, Always
  }

  @Column("config_status")
  private Status _configStatus;

  /**
   * Only the LTI type has a default (LTI1); status and send-user-data stay null until set.
   */
  @Column("lti_type")
  private LTIType _ltiType = LTIType.LTI1;

  @Column("send_user_data")
  private SendUserData _sendUserData;

  @Column("auth_key")
  private String _key;

  @Column("auth_secret")
  private String _secret;

  @Column("per_link_cred_ind")
  private boolean _perLinkCredentials;

  @Column("send_role_ind")
  private boolean _sendRole;

  @Column("send_name_ind")
  private boolean _sendName;

  @Column("send_email_ind")
  private boolean _sendEmail;

  @Column("send_batch_uid_ind")
  private boolean _sendBatchUid;

  @Column("send_uuid_ind")
  private boolean _sendUuid;

  @Column("membership_service_ind")
  private boolean _membershipService;

  @Column("use_splash_ind")
  private boolean _useSplash;

  /**
   * One FormattedText spans two columns, the message and its type, and is flagged multiByte.
   */
  @Column(value = {"splash_message", "splash_message_type"}, multiByte = true)
  private FormattedText _splashMessage;

  private BasicLTIDomainHost _primaryHost;

  /**
   * Starts empty, never null. getSecondaryHosts returns this same list, so a caller that adds to
   * it changes the config.
   */
  private List<BasicLTIDomainHost> _secondaryHosts = new ArrayList<BasicLTIDomainHost>();

  /**
   * Not columns; these counts are set only through the setters below.
   */
  private int _usageCount;

  private int _placementCount;

  public Status getStatus()
  {
    return _configStatus;
  }

  public void setStatus(Status configStatus)
  {
    _configStatus = configStatus;
  }

  public LTIType getLtiType()
  {
    return _ltiType;
  }

  public void setLtiType(LTIType ltiType)
  {
    _ltiType = ltiType;
  }

  public void setSendUserData(SendUserData sendUserData)
  {
    _sendUserData = sendUserData;
  }

  public String getKey()
  {
    return _key;
  }

  public void setKey(String key)
  {
    _key = key;
  }

  public String getSecret()
  {
    return _secret;
  }

  public void setSecret(String secret)
  {
    _secret = secret;
  }

  public boolean isPerLinkCredentials()
  {
    return _perLinkCredentials;
  }

  public void setSendRole(boolean sendRole)
  {
    _sendRole = sendRole;
  }

  public void setSendName(boolean sendName)
  {
    _sendName = sendName;
  }

  public void setSendEmail(boolean sendEmail)
  {
    _sendEmail = sendEmail;
  }

  public void setSendBatchUid(boolean sendBatchUid)
  {
    _sendBatchUid = sendBatchUid;
  }

  public void setSendUuid(boolean sendUuid)
  {
    _sendUuid = sendUuid;
  }

  public void setMembershipService(boolean membershipService)
  {
    _membershipService = membershipService;
  }

  public void setUseSplash(boolean useSplash)
  {
    _useSplash = useSplash;
  }

  public void setSplashMessage(FormattedText splashMessage)
  {
    _splashMessage = splashMessage;
  }

  public BasicLTIDomainHost getPrimaryHost()
  {
    return _primaryHost;
  }

  public void setPrimaryHost(BasicLTIDomainHost primaryHost)
  {
    _primaryHost = primaryHost;
  }

  public List<BasicLTIDomainHost> getSecondaryHosts()
  {
    return _secondaryHosts;
  }

  public void setUsageCount(int usageCount)
  {
    _usageCount = usageCount;
  }

  public void setPlacementCount(int placementCount)
  {
    _placementCount = placementCount;
  }
}
