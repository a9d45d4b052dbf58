/*
 * Maps one row of the peer_service table: one service that one node offers, with its payload, the
 * time it was last seen and a manual-delete flag. The getters carry the validation limits: 255
 * characters for the node id and the payload, and 32 for the service id. Equality and hashing use
 * only the node, service and payload. This lets lists loaded at different times be compared with
 * removeAll.
 */
package blackboard.platform.discovery;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;

import java.util.Calendar;
import java.util.Objects;

@Table("peer_service")
public class PeerService extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(PeerService.class);
  
  /**
   * Node that offers the service. PeerDiscoveryManagerImpl fills it with hostname:pid, cut so that
   * the whole value fits in 255 characters.
   */
  @Column(value = "node_id", def = "nodeId")
  private String _nodeId;
  
  @Column(value = "service_id", def = "serviceId")
  private String _serviceId;
  
  @Column(value = "payload", def = "payload")
  private String _payload;
  
  /**
   * Time of the latest heartbeat. It is set to now when the object is built, and the rows of a
   * whole node are refreshed through PeerServiceDAO.updateLastSeen.
   */
  @Column(value = "last_seen", def = "lastSeen")
  private Calendar _lastSeen;
  
  /**
   * Defaults to false. Its column def key is manual_delete_ind rather than a camel-case name,
   * which matches PeerServiceDef.MANUAL_DELETE_IND.
   */
  @Column(value = "manual_delete_ind", def = "manual_delete_ind")
  private boolean _manualDeleteInd = false;
  
  /**
   * Stamps the last-seen time with the current time from Calendar.getInstance, in the default time
   * zone.
   */
  public PeerService(String nodeId, String serviceId, String payload)
  {
    _nodeId = nodeId;
    _serviceId = serviceId;
    _payload = payload;
    _lastSeen = Calendar.getInstance();
  }
  
  /**
   * Leaves the strings and the time null and the flag false, so the setters must fill them in.
   */
  public PeerService()
  {
  }

  @NotNull(bundle = "data_validation", message = "required")
  @Length(max = 255, message = "nodeId too long")
  public String getNodeId() {
    return _nodeId;
  }

  public void setNodeId(String nodeId)
  {
    _nodeId = nodeId;
  }

  @NotNull(bundle = "data_validation", message = "required")
  @Length(max = 32, message = "serviceId too long")
  public String getServiceId()
  {
    return _serviceId;
  }

  public void setServiceId(String service)
  {
    _serviceId = service;
  }

  @NotNull(bundle = "data_validation", message = "required")
  @Length(max = 255, message = "payload too long")
  public String getPayload()
  {
    return _payload;
  }

  public void setPayload(String payload)
  {
    _payload = payload;
  }

  public Calendar getLastSeen()
  {
    return _lastSeen;
  }

  public void setLastSeen(Calendar lastSeen)
  {
    _lastSeen = lastSeen;
  }

  public boolean isManualDeleteInd() {
    return _manualDeleteInd;
  }
  
  public void setManualDeleteInd(boolean manualDeleteInd) {
    _manualDeleteInd = manualDeleteInd;
  }

  /**
   * The same service of the same node with the same payload; the row id and the last-seen time change
   * with every heartbeat and re-registration, so they are left out (refreshPeerServices compares the
   * known services with the active ones by this).
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof PeerService))
    {
      return false;
    }
    PeerService other = (PeerService) o;
    return Objects.equals(_nodeId, other._nodeId) && Objects.equals(_serviceId, other._serviceId)
           && Objects.equals(_payload, other._payload);
  }

  /**
   * Hashes the same three fields that equals compares, so equal services always produce the same
   * hash code.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(_nodeId, _serviceId, _payload);
  }

  @Override
  public String toString()
  {
    // A null last-seen time prints as the word null and skips date formatting. Otherwise the time
    // is formatted with the current locale from LocaleManagerFactory.
    String seen = "null";
    if(null != _lastSeen)
    {
      seen = LocaleManagerFactory.getInstance().getLocale().formatDate(_lastSeen.getTime());
    }
    StringBuilder builder = new StringBuilder();
    builder.append("PeerService [");
    builder.append("nodeId=").append(_nodeId);
    builder.append(", serviceId=").append(_serviceId);
    builder.append(", payload=").append(_payload);
    builder.append(", lastSeen=").append(seen);
    builder.append(", manualDeleteInd=").append(_manualDeleteInd);
    builder.append("]");
    return builder.toString();
  }
}
