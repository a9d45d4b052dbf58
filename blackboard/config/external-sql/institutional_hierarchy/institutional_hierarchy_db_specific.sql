-- Named queries of the institutional hierarchy that need recursive SQL; values are bound parameters.

-- @name load.node.ancestors
-- The node and its ancestors, nearest first.
WITH RECURSIVE anc(node_pk1, depth) AS (
  SELECT n.pk1, 0 FROM mi_node n WHERE n.pk1 = ${param.nodeId}
  UNION ALL
  SELECT p.parent_pk1, a.depth + 1 FROM anc a JOIN mi_node p ON p.pk1 = a.node_pk1 WHERE p.parent_pk1 IS NOT NULL
)
SELECT $map.getColumns() FROM $map.getTable() JOIN anc ON anc.node_pk1 = mi_node.pk1
 ORDER BY anc.depth

-- @name load.node.all.children
-- The node itself first, then its children and their children, all the way down.
WITH RECURSIVE branch(node_pk1, depth) AS (
  SELECT n.pk1, 0 FROM mi_node n WHERE n.pk1 = ${param.nodeId}
  UNION ALL
  SELECT n.pk1, b.depth + 1 FROM mi_node n JOIN branch b ON n.parent_pk1 = b.node_pk1
)
SELECT $map.getColumns() FROM $map.getTable() JOIN branch ON branch.node_pk1 = mi_node.pk1
 ORDER BY branch.depth, mi_node.name

-- @name delete.object.from.node
-- Removes the object's association with the node (the rows whose parent domain is the node's), and with
-- the nodes below it when asked.
DELETE FROM ${collTable}
 WHERE ${objectIdColumn} = ${param.objectId}
   AND parent_domain_pk1 IN (
#if($removeFromDescendants)
     WITH RECURSIVE branch(node_pk1) AS (
       SELECT n.pk1 FROM mi_node n WHERE n.pk1 = ${param.nodeId}
       UNION ALL
       SELECT n.pk1 FROM mi_node n JOIN branch b ON n.parent_pk1 = b.node_pk1
     )
     SELECT n.domain_pk1 FROM mi_node n JOIN branch b ON b.node_pk1 = n.pk1
#else
     SELECT n.domain_pk1 FROM mi_node n WHERE n.pk1 = ${param.nodeId}
#end
   )
#if($hasDataSrcId)
   AND data_src_pk1 = ${param.dataSrcId}
#end

-- @name associate.objectuid.forSIS
INSERT INTO ${collTable} (domain_pk1, ${objectIdColumn}, parent_domain_pk1, batch_uid)
VALUES (${param.domainId}, ${param.objectId}, ${param.parentDomainId}, ${param.batchUID})

-- @name load.entitlements
-- The entitlements of the system roles the user holds as administrator of the node's domain or of an
-- ancestor's; without a node, of a domain the object of the given type is collected into.
SELECT DISTINCT e.pk1, e.entitlement_uid, e.label, e.plugins_pk1, e.entitlement_type
  FROM domain_admin da
  JOIN system_roles_entitlement sre ON sre.system_role = da.system_role
  JOIN entitlement e ON e.entitlement_uid = sre.entitlement_uid
 WHERE da.user_pk1 = ${param.userId}
   AND da.domain_pk1 IN (
#if($hasNodeId)
     WITH RECURSIVE anc(node_pk1) AS (
       SELECT n.pk1 FROM mi_node n WHERE n.pk1 = ${param.nodeId}
       UNION ALL
       SELECT p.parent_pk1 FROM anc a JOIN mi_node p ON p.pk1 = a.node_pk1 WHERE p.parent_pk1 IS NOT NULL
     )
     SELECT n.domain_pk1 FROM mi_node n JOIN anc ON anc.node_pk1 = n.pk1
#elseif($type == "Course")
     SELECT c.domain_pk1 FROM domain_course_coll c WHERE c.course_main_pk1 = ${param.objectId}
#elseif($type == "Organization")
     SELECT c.domain_pk1 FROM domain_organization_coll c WHERE c.course_main_pk1 = ${param.objectId}
#elseif($type == "User")
     SELECT c.domain_pk1 FROM domain_user_coll c WHERE c.user_pk1 = ${param.objectId}
#elseif($type == "Tab")
     SELECT c.domain_pk1 FROM domain_tab_coll c WHERE c.tab_pk1 = ${param.objectId}
#elseif($type == "TabGroup")
     SELECT c.domain_pk1 FROM domain_tabgroup_coll c WHERE c.tabgroup_pk1 = ${param.objectId}
#else
     SELECT c.domain_pk1 FROM domain_module_coll c WHERE c.module_pk1 = ${param.objectId}
#end
   )

-- @name load.child.contexts.by.lockprofile
-- The affiliate's contexts on the nodes below the given one with the given lock.
WITH RECURSIVE branch(node_pk1) AS (
  SELECT n.pk1 FROM mi_node n WHERE n.parent_pk1 = ${param.nodeId}
  UNION ALL
  SELECT n.pk1 FROM mi_node n JOIN branch b ON n.parent_pk1 = b.node_pk1
)
SELECT $map.getColumns("c") FROM $map.getTable("c") JOIN branch ON branch.node_pk1 = c.mi_node_pk1
 WHERE c.affiliate_group_id = ${param.affiliateGroupId} AND c.affiliate_id = ${param.affiliateId}
   AND c.node_locked_ind = ${param.nodeLocked}
#if($includeAssociatedObjectType)
   AND c.associated_object_type = ${param.associatedObjectType}
#end

-- @name update.child.contexts
UPDATE mi_affiliate_context SET context_override_pk1 = #if($setNull) NULL #else ${param.contextOverrideId} #end
 WHERE mi_node_pk1 IN (
   WITH RECURSIVE branch(node_pk1) AS (
     SELECT n.pk1 FROM mi_node n WHERE n.parent_pk1 = ${param.nodeId}
     UNION ALL
     SELECT n.pk1 FROM mi_node n JOIN branch b ON n.parent_pk1 = b.node_pk1
   )
   SELECT node_pk1 FROM branch)
   AND affiliate_group_id = ${param.affiliateGroupId} AND affiliate_id = ${param.affiliateId}
#if($includeAssociatedObjectType)
   AND associated_object_type = ${param.associatedObjectType}
#end

-- @name update.child.node.lock.override.contexts
UPDATE mi_affiliate_context SET node_lock_override_pk1 = #if($setNull) NULL #else ${param.nodeLockOverrideId} #end
 WHERE mi_node_pk1 IN (
   WITH RECURSIVE branch(node_pk1) AS (
     SELECT n.pk1 FROM mi_node n WHERE n.parent_pk1 = ${param.nodeId}
     UNION ALL
     SELECT n.pk1 FROM mi_node n JOIN branch b ON n.parent_pk1 = b.node_pk1
   )
   SELECT node_pk1 FROM branch)
   AND affiliate_group_id = ${param.affiliateGroupId} AND affiliate_id = ${param.affiliateId}
#if($includeAssociatedObjectType)
   AND associated_object_type = ${param.associatedObjectType}
#end

-- @name load.nodes.with.node.lock.override
-- The nodes below the given one (and the node itself when asked) whose context of the affiliate is locked by
-- a node above.
WITH RECURSIVE branch(node_pk1) AS (
  SELECT n.pk1 FROM mi_node n WHERE n.#if($includeGivenNode)pk1#{else}parent_pk1#end = ${param.nodeId}
  UNION ALL
  SELECT n.pk1 FROM mi_node n JOIN branch b ON n.parent_pk1 = b.node_pk1
)
SELECT c.mi_node_pk1 FROM mi_affiliate_context c JOIN branch ON branch.node_pk1 = c.mi_node_pk1
 WHERE c.node_lock_override_pk1 IS NOT NULL
   AND c.affiliate_group_id = ${param.affiliateGroupId} AND c.affiliate_id = ${param.affiliateId}
#if($includeAssociatedObjectType)
   AND c.associated_object_type = ${param.associatedObjectType}
#end

-- @name load.node.branch.node.lock.override.count
WITH RECURSIVE branch(node_pk1) AS (
  SELECT n.pk1 FROM mi_node n WHERE n.pk1 = ${param.nodeId}
  UNION ALL
  SELECT n.pk1 FROM mi_node n JOIN branch b ON n.parent_pk1 = b.node_pk1
)
SELECT count(*) AS nodeLockOverrideCount FROM mi_affiliate_context c JOIN branch ON branch.node_pk1 = c.mi_node_pk1
 WHERE c.node_lock_override_pk1 IS NOT NULL

-- @name load.nodes.for.user.based.on.entitlement
-- The nodes the user administers under a system role holding any of the entitlements, with the nodes below them.
-- entitlementList holds the code's own Entitlement objects; their uids are placed in the text, the other values are
-- bound.
WITH RECURSIVE managed(node_pk1) AS (
  SELECT n.pk1 FROM mi_node n
    JOIN domain_admin da ON da.domain_pk1 = n.domain_pk1
    JOIN system_roles_entitlement sre ON sre.system_role = da.system_role
   WHERE da.user_pk1 = ${param.userId}
     AND sre.entitlement_uid = ANY (ARRAY[#foreach($e in $entitlementList)#if($velocityCount > 1), #end'$e.entitlementUid'#end]::varchar[])
  UNION
  SELECT n.pk1 FROM mi_node n JOIN managed m ON n.parent_pk1 = m.node_pk1
)
SELECT $map.getColumns() FROM $map.getTable() JOIN managed ON managed.node_pk1 = mi_node.pk1
 ORDER BY mi_node.name

-- @name load.valid.dest.nodes.for.move
-- The nodes the given node may be moved under: those the user manages with any of the entitlements (as in
-- load.nodes.for.user.based.on.entitlement), but for the node itself and the nodes below it.
WITH RECURSIVE managed(node_pk1) AS (
  SELECT n.pk1 FROM mi_node n
    JOIN domain_admin da ON da.domain_pk1 = n.domain_pk1
    JOIN system_roles_entitlement sre ON sre.system_role = da.system_role
   WHERE da.user_pk1 = ${param.userId}
     AND sre.entitlement_uid = ANY (ARRAY[#foreach($e in $entitlementList)#if($velocityCount > 1), #end'$e.entitlementUid'#end]::varchar[])
  UNION
  SELECT n.pk1 FROM mi_node n JOIN managed m ON n.parent_pk1 = m.node_pk1
),
branch(node_pk1) AS (
  SELECT n.pk1 FROM mi_node n WHERE n.pk1 = ${param.nodeId}
  UNION ALL
  SELECT n.pk1 FROM mi_node n JOIN branch b ON n.parent_pk1 = b.node_pk1
)
SELECT $map.getColumns() FROM $map.getTable() JOIN managed ON managed.node_pk1 = mi_node.pk1
 WHERE mi_node.pk1 NOT IN (SELECT node_pk1 FROM branch)
 ORDER BY mi_node.name
