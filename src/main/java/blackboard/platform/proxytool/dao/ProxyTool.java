/*
 * Persists a proxy tool as a row of the proxy_tools table, mapping each field to a column through
 * annotations and linking it to a web-service client by id. String getters carry @Length bounds,
 * and the Boolean flag getters turn a null column into false. equals and hashCode compare the same
 * seventeen stored fields, leaving out the pending-events flag and the inherited id, so two
 * records with equal settings but different ids compare equal.
 */
package blackboard.platform.proxytool.dao;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.ws.WsClient;

@Table("proxy_tools")
public class ProxyTool extends AbstractIdentifiable
{

  public static final DataType DATA_TYPE = new DataType(ProxyTool.class);

  /*-------------------------------------------------------------------------------------
   * Attributes
   */
  @Column(value="ws_client_pk1", def="ws_client_pk1")
  @RefersTo(WsClient.class)
  private Id         _wsClientId;

  /**
   * getVersion bounds this to 1 to 32 characters, reporting the key max.32 on failure.
   */
  @Column(value="version", multiByte=true)
  private String     _version;

  @Column(value="lti_version", multiByte=true, def="lti_version")
  private String     _ltiVersion;

  @Column(value="our_guid", multiByte=true, def="our_guid")
  private String     _ourGuid;

  /**
   * getBaseurl requires 7 to 256 characters.
   */
  @Column(value="baseurl", multiByte=true)
  private String     _baseurl;

  @Column(value="ssl_baseurl", multiByte=true, def="ssl_baseurl")
  private String     _sslBaseurl;

  @Column(value="icon_baseurl", multiByte=true, def="icon_base_url")
  private String     _iconBaseurl;

  @Column(value="icon_ssl_baseurl", multiByte=true, def="icon_ssl_baseurl")
  private String     _iconSslBaseurl;

  @Column(value="server_to_server_baseurl", multiByte=true, def="server_to_server_baseurl")
  private String     _serverToServerBaseurl;

  @Column(value="bundle", multiByte=true)
  private String     _bundle;

  @Column(value="click_through_message", multiByte=true, lob=true, def="click_through_message")
  private String     _clickThroughMessage;

  /**
   * This and the two security columns are the only string columns mapped with multiByte=false.
   */
  @Column(value="digest_algorithm", multiByte=false, def="digestAlgorithm")
  private String _digestAlgorithm;

  @Column(value="outbound_ws_security", multiByte=false, def="outboundWebserviceSecurity")
  private String _outboundWebserviceSecurity;

  @Column(value="outbound_msg_security", multiByte=false, def="outboundMessageSecurity")
  private String _outboundMessageSecurity;

  /**
   * The flags are Boolean objects so a null column can be held; the getters below read null as
   * false.
   */
  @Column(value="available_ind", def="available_ind")
  private Boolean      _availableInd;

  @Column(value="active_ind", def="active_ind")
  private Boolean      _activeInd;

  @Column(value="click_req_ind", def="click_req_ind")
  private Boolean      _clickReqInd;

  /**
   * Unlike the other flags, this one is left out of equals and hashCode.
   */
  @Column(value="pending_events_ind", def="pendingEventsInd")
  private Boolean _pendingEventsInd;


  /*-------------------------------------------------------------------------------------
   * Getters/Setters
   */

  // wsClientId
  public Id getWsClientId()
  {
    return _wsClientId;
  }

  public void setWsClientId(Id wsClientId)
  {
    _wsClientId = wsClientId;
  }


  // version
  @Length(min=1, max=32, message="max.32")
  public String getVersion()
  {
    return _version;
  }

  public void setVersion(String version)
  {
    _version = version;
  }


  // lti_version
  @Length(min=1, max=32, message="max.32")
  public String getLtiVersion()
  {
    return _ltiVersion;
  }

  public void setLtiVersion(String lti_version)
  {
    _ltiVersion = lti_version;
  }


  // our_guid
  public String getOurGuid()
  {
    return _ourGuid;
  }

  public void setOurGuid(String our_guid)
  {
    _ourGuid = our_guid;
  }


  // baseurl
  @Length(min=7, max=256, message="max.256")
  public String getBaseurl()
  {
    return _baseurl;
  }

  public void setBaseurl(String baseurl)
  {
    _baseurl = baseurl;
  }


  // bundle
  @Length(max=256, message="max.256")
  public String getBundle()
  {
    return _bundle;
  }

  public void setBundle(String bundle)
  {
    _bundle = bundle;
  }


  // click_through_message
  public String getClickThroughMessage()
  {
    return _clickThroughMessage;
  }

  public void setClickThroughMessage(String click_through_message)
  {
    _clickThroughMessage = click_through_message;
  }

  // availableInd
  public boolean getAvailableInd()
  {
    // Boolean.TRUE.equals returns false for both null and FALSE, so callers get a primitive
    // without a null check.
    return Boolean.TRUE.equals(_availableInd);
  }

  /**
   * The primitive argument is autoboxed, so after any call this flag is never null.
   */
  public void setAvailableInd(boolean available)
  {
    _availableInd = available;
  }

  // activeInd
  public boolean getActiveInd()
  {
    return Boolean.TRUE.equals(_activeInd);
  }

  public void setActiveInd(boolean active)
  {
    _activeInd = active;
  }

  // getClickReqInd
  public boolean getClickReqInd()
  {
    return Boolean.TRUE.equals(_clickReqInd);
  }

  public void setClickReqInd(boolean click_req_ind)
  {
    _clickReqInd = click_req_ind;
  }


  // _sslBaseurl
  @Length(max=256, message="max.256")
  public String getSslBaseurl()
  {
    return _sslBaseurl;
  }

  public void setSslBaseurl(String ssl_baseurl)
  {
    _sslBaseurl = ssl_baseurl;
  }


  /*-------------------------------------------------------------------------------------
   * Standard
   */

  @Override
  public int hashCode()
  {
    // Each step multiplies by 31 and adds one field's hash, null adding 0; with activeInd TRUE
    // (hash 1231) and availableInd null the first two steps give 31*1+1231=1262, then
    // 31*1262+0=39122. Int overflow simply wraps.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_activeInd == null) ? 0 : _activeInd.hashCode());
    result = prime * result + ((_availableInd == null) ? 0 : _availableInd.hashCode());
    result = prime * result + ((_baseurl == null) ? 0 : _baseurl.hashCode());
    result = prime * result + ((_bundle == null) ? 0 : _bundle.hashCode());
    result = prime * result + ((_clickReqInd == null) ? 0 : _clickReqInd.hashCode());
    result = prime * result + ((_clickThroughMessage == null) ? 0 : _clickThroughMessage.hashCode());
    result = prime * result + ((_iconBaseurl == null) ? 0 : _iconBaseurl.hashCode());
    result = prime * result + ((_iconSslBaseurl == null) ? 0 : _iconSslBaseurl.hashCode());
    result = prime * result + ((_ourGuid == null) ? 0 : _ourGuid.hashCode());
    result = prime * result + ((_outboundMessageSecurity == null) ? 0 : _outboundMessageSecurity.hashCode());
    result = prime * result + ((_outboundWebserviceSecurity == null) ? 0 : _outboundWebserviceSecurity.hashCode());
    result = prime * result + ((_sslBaseurl == null) ? 0 : _sslBaseurl.hashCode());
    result = prime * result + ((_digestAlgorithm == null) ? 0 : _digestAlgorithm.hashCode());
    result = prime * result + ((_serverToServerBaseurl == null) ? 0 : _serverToServerBaseurl.hashCode());
    result = prime * result + ((_version == null) ? 0 : _version.hashCode());
    result = prime * result + ((_ltiVersion == null) ? 0 : _ltiVersion.hashCode());
    result = prime * result + ((_wsClientId == null) ? 0 : _wsClientId.hashCode());
    return result;
  }

  /**
   * Every field tested here is also hashed above, which keeps equal objects at equal hash codes; a
   * field added to one method must be added to the other.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // instanceof accepts subclasses, so a subclass instance with equal fields compares equal to a
    // plain ProxyTool.
    if (!(obj instanceof ProxyTool))
      return false;
    ProxyTool other = (ProxyTool) obj;
    // Each pair of checks treats two nulls as equal and a null against a value as different.
    if (_activeInd == null) {
      if (other._activeInd != null)
        return false;
    } else if (!_activeInd.equals(other._activeInd))
      return false;
    if (_availableInd == null) {
      if (other._availableInd != null)
        return false;
    } else if (!_availableInd.equals(other._availableInd))
      return false;
    if (_baseurl == null) {
      if (other._baseurl != null)
        return false;
    } else if (!_baseurl.equals(other._baseurl))
      return false;
    if (_bundle == null) {
      if (other._bundle != null)
        return false;
    } else if (!_bundle.equals(other._bundle))
      return false;
    if (_clickReqInd == null) {
      if (other._clickReqInd != null)
        return false;
    } else if (!_clickReqInd.equals(other._clickReqInd))
      return false;
    if (_clickThroughMessage == null) {
      if (other._clickThroughMessage != null)
        return false;
    } else if (!_clickThroughMessage.equals(other._clickThroughMessage))
      return false;
    if (_ourGuid == null) {
      if (other._ourGuid != null)
        return false;
    } else if (!_ourGuid.equals(other._ourGuid))
      return false;
    if (_iconBaseurl == null) {
      if (other._iconBaseurl != null)
        return false;
    } else if (!_iconBaseurl.equals(other._iconBaseurl))
      return false;
    if (_iconSslBaseurl == null) {
      if (other._iconSslBaseurl != null)
        return false;
    } else if (!_iconSslBaseurl.equals(other._iconSslBaseurl))
      return false;
    if (_sslBaseurl == null) {
      if (other._sslBaseurl != null)
        return false;
    } else if (!_sslBaseurl.equals(other._sslBaseurl))
      return false;
    if (_digestAlgorithm == null) {
      if (other._digestAlgorithm != null)
        return false;
    } else if (!_digestAlgorithm.equals(other._digestAlgorithm))
      return false;
    if (_serverToServerBaseurl == null) {
      if (other._serverToServerBaseurl != null)
        return false;
    } else if (!_serverToServerBaseurl.equals(other._serverToServerBaseurl))
      return false;
    if (_version == null) {
      if (other._version != null)
        return false;
    } else if (!_version.equals(other._version))
      return false;
    if (_ltiVersion == null) {
      if (other._ltiVersion != null)
        return false;
    } else if (!_ltiVersion.equals(other._ltiVersion))
      return false;
    if (_wsClientId == null) {
      if (other._wsClientId != null)
        return false;
    } else if (!_wsClientId.equals(other._wsClientId))
      return false;
    if (_outboundMessageSecurity == null) {
      if (other._outboundMessageSecurity != null)
        return false;
    } else if (!_outboundMessageSecurity.equals(other._outboundMessageSecurity))
      return false;
    if (_outboundWebserviceSecurity == null) {
      if (other._outboundWebserviceSecurity != null)
        return false;
    } else if (!_outboundWebserviceSecurity.equals(other._outboundWebserviceSecurity))
      return false;
    // Reached only when all seventeen compared fields match.
    return true;
  }


  /**
   * Bounded to at most 256 characters, with no minimum.
   */
  @Length(max=256, message="max.256")
  public String getServerToServerBaseurl() {
    return _serverToServerBaseurl;
  }

  public void setServerToServerBaseurl(String server_to_server_baseurl) {
    _serverToServerBaseurl = server_to_server_baseurl;
  }


  // _iconBaseurl
  @Length(max=256, message="max.256")
  public String getIconBaseurl()
  {
    return _iconBaseurl;
  }

  public void setIconBaseurl(String icon_baseurl)
  {
    _iconBaseurl = icon_baseurl;
  }


  // _iconSslBaseurl
  @Length(max=256, message="max.256")
  public String getIconSslBaseurl()
  {
    return _iconSslBaseurl;
  }

  public void setIconSslBaseurl(String icon_ssl_baseurl)
  {
    _iconSslBaseurl = icon_ssl_baseurl;
  }


  public String getDigestAlgorithm()
  {
    return _digestAlgorithm;
  }

  public void setDigestAlgorithm(String digest_algorithm)
  {
    this._digestAlgorithm = digest_algorithm;
  }

  public void setOutboundMessageSecurity(String outbound_msg_security) {
    _outboundMessageSecurity = outbound_msg_security;
  }

  public String getOutboundMessageSecurity() {
    return _outboundMessageSecurity;
  }

  public void setOutboundWebserviceSecurity(String outbound_ws_security) {
    _outboundWebserviceSecurity = outbound_ws_security;
  }

  public String getOutboundWebserviceSecurity() {
    return _outboundWebserviceSecurity;
  }


  /**
   * A null column reads as false, as callers unbox the value.
   */
  public Boolean getPendingEventsInd() {
    return Boolean.TRUE.equals(_pendingEventsInd);
  }


  /**
   * Unlike the other flag setters this accepts null, which the getter then reports as false.
   */
  public void setPendingEventsInd(Boolean pendingEventsInd) {
    this._pendingEventsInd = pendingEventsInd;
  }
}
