/*
 * Property names for peer_service criteria. MANUAL_DELETE_IND keeps the underscored key used by
 * the column def in PeerService.
 */
package blackboard.platform.discovery.impl;

import blackboard.data.BbObjectDef;

public interface PeerServiceDef
    extends BbObjectDef
{
  public static final String INACTIVE = "inactive";
  public static final String LAST_SEEN = "lastSeen";
  public static final String NODE_ID = "nodeId";
  public static final String PAYLOAD = "payload";
  public static final String SERVICE_ID = "serviceId";
  public static final String MANUAL_DELETE_IND = "manual_delete_ind";
}
