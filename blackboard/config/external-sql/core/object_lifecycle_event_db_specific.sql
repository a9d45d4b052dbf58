-- Named statements of object lifecycle events (blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventDAO).

-- @name update.status
-- The oldest events not in the given status, at most $count (a number the code hands in), take that status.
UPDATE $map.getTable() SET status = ${param.status}
 WHERE pk1 IN (SELECT e.pk1 FROM event e WHERE e.status <> ${param.status} ORDER BY e.pk1 LIMIT $count)
