-- Named queries of the peer discovery DAO (blackboard.platform.discovery.impl.PeerServiceDAO);
-- $timeout_inactive and $timeout_dead are whole numbers of seconds set by the DAO.

-- @name update.last.seen
UPDATE peer_service SET last_seen = CURRENT_TIMESTAMP WHERE node_id = ${param.node_id}

-- @name load.by.service
SELECT $map.getColumns("p") FROM $map.getTable("p") WHERE p.service_id = ${param.service_id}
#if($activeOnly) AND p.last_seen > CURRENT_TIMESTAMP - $timeout_inactive * INTERVAL '1 second' #end

-- @name load.active
SELECT $map.getColumns("p") FROM $map.getTable("p")
 WHERE p.last_seen > CURRENT_TIMESTAMP - $timeout_inactive * INTERVAL '1 second'

-- @name delete.stale
DELETE FROM peer_service WHERE last_seen < CURRENT_TIMESTAMP - $timeout_dead * INTERVAL '1 second'

-- @name load.inactive.count.by.node
SELECT $map.getColumns("p") FROM $map.getTable("p") WHERE p.node_id = ${param.node_id}
   AND p.last_seen <= CURRENT_TIMESTAMP - $timeout_inactive * INTERVAL '1 second'
