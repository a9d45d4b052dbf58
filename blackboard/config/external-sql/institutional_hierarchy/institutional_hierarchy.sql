-- Named queries of the institutional hierarchy; table and column names come from the object type
-- as variables, values are bound parameters.

-- @name load.node.children.count
SELECT count(*) AS childrenCount FROM mi_node n WHERE n.parent_pk1 = ${param.parentId}

-- @name update.node.with.same.domain
-- A no-op update that locks the node row while its associations change.
UPDATE mi_node SET domain_pk1 = domain_pk1 WHERE pk1 = ${param.nodeId}

-- @name load.associated.object.ids
SELECT c.${objectIdColumn} FROM ${collTable} c JOIN mi_node n ON n.domain_pk1 = c.domain_pk1
 WHERE n.pk1 = ${param.nodeId} AND c.parent_domain_pk1 = c.domain_pk1

-- @name load.nodes.forobjectid
SELECT $map.getColumns("mi") FROM $map.getTable("mi")
 WHERE mi.domain_pk1 IN (SELECT c.domain_pk1 FROM ${collTable} c WHERE c.${objectIdColumn} = ${param.objectId}
#if(!$includeIndirectAssociations)
   AND c.parent_domain_pk1 = c.domain_pk1
#end
 )
 ORDER BY mi.name
