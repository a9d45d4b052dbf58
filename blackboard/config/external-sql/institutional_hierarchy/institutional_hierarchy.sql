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

-- @name load.associated.objects
-- The objects associated with the given domain (the node's domain, bound as nodeId), each with the nodes it is
-- directly associated with.
SELECT $map.getColumns("o"), $map2.getColumns("n")
  FROM $map.getTable("o")
  JOIN ${collTable} a ON a.${objectIdColumn} = o.pk1 AND a.domain_pk1 = a.parent_domain_pk1
  JOIN $map2.getTable("n") ON n.domain_pk1 = a.domain_pk1
 WHERE o.pk1 IN (SELECT d.${objectIdColumn} FROM ${collTable} d WHERE d.domain_pk1 = ${param.nodeId}
#if($association == "DIRECT")
                    AND d.domain_pk1 = d.parent_domain_pk1
#elseif($association == "INHERITED")
                    AND d.domain_pk1 <> d.parent_domain_pk1
#end
                 )
 ORDER BY n.name

-- @name select.associated.node.domain.id
SELECT c.domain_pk1 FROM ${collTable} c JOIN mi_node n ON n.domain_pk1 = c.domain_pk1
 WHERE n.pk1 = ${param.nodeId} AND c.${objectIdColumn} = ${param.objectId} AND c.parent_domain_pk1 = c.domain_pk1
#if($includeDataSrc)
   AND c.data_src_pk1 = ${param.dataSrcId}
#end

-- @name update.primary.association
-- The object's direct association with the given domain becomes its primary one, the others secondary.
UPDATE ${collTable} SET primary_ind = CASE WHEN domain_pk1 = ${param.domainId} THEN 'Y' ELSE 'N' END
 WHERE ${objectIdColumn} = ${param.objectId} AND domain_pk1 = parent_domain_pk1

-- @name mark.association.secondary
UPDATE ${collTable} SET primary_ind = 'N'
 WHERE ${objectIdColumn} = ${param.objectId} AND domain_pk1 = ${param.domainId} AND parent_domain_pk1 = domain_pk1

-- @name load.primary.association.nodeId
SELECT n.pk1 FROM ${collTable} c JOIN mi_node n ON n.domain_pk1 = c.domain_pk1
 WHERE c.${objectIdColumn} = ${param.objectId} AND c.domain_pk1 = c.parent_domain_pk1 AND c.primary_ind = 'Y'

-- @name load.orphaned.hierarchy.objects
-- Objects associated with nodes of which none is their primary one.
SELECT $map.getColumns("o") FROM $map.getTable("o")
 WHERE o.pk1 IN (SELECT c.${objectIdColumn} FROM ${collTable} c WHERE c.domain_pk1 = c.parent_domain_pk1)
   AND o.pk1 NOT IN (SELECT c.${objectIdColumn} FROM ${collTable} c WHERE c.primary_ind = 'Y')

-- @name load.object
SELECT $map.getColumns() FROM $map.getTable()
 WHERE domain_pk1 = ${param.domainId} AND ${objectIdColumn} = ${param.objectId} AND parent_domain_pk1 = ${param.parentDomainId}

-- @name associate.object.forSIS
INSERT INTO ${collTable} (domain_pk1, ${objectIdColumn}, parent_domain_pk1, data_src_pk1#if($isPrimaryEnabled), primary_ind#end)
SELECT ${param.domainId}, ${param.objectId}, ${param.parentDomainId}, ${param.dataSrcId}#if($isPrimaryEnabled), 'N'#end
 WHERE NOT EXISTS (SELECT 1 FROM ${collTable} c WHERE c.domain_pk1 = ${param.domainId}
                     AND c.${objectIdColumn} = ${param.objectId} AND c.parent_domain_pk1 = ${param.parentDomainId})

-- @name update.object.data_src_pk1.forSIS
UPDATE ${collTable} SET data_src_pk1 = ${param.dataSrcId}
 WHERE domain_pk1 = ${param.domainId} AND ${objectIdColumn} = ${param.objectId} AND parent_domain_pk1 = ${param.parentDomainId}

-- @name remove.uid.forSIS
DELETE FROM ${collTable}
 WHERE domain_pk1 = ${param.domainId} AND ${objectIdColumn} = ${param.objectId} AND parent_domain_pk1 = ${param.parentDomainId}

-- @name select.association.forSIS
-- The direct association (object, its data source and node) that carries the batch uid.
SELECT c.${objectIdColumn}, c.data_src_pk1, n.pk1 FROM ${collTableUid} u
  JOIN ${collTable} c ON c.domain_pk1 = u.domain_pk1 AND c.${objectIdColumn} = u.${objectIdColumn}
                     AND c.parent_domain_pk1 = u.parent_domain_pk1
  JOIN mi_node n ON n.domain_pk1 = u.domain_pk1
 WHERE u.batch_uid = ${param.batchUID}

-- @name select.objectuid.forSIS
SELECT u.batch_uid FROM ${collTableUid} u JOIN mi_node n ON n.domain_pk1 = u.domain_pk1
 WHERE n.pk1 = ${param.nodeId} AND u.${objectIdColumn} = ${param.objectId}

-- @name load.context.affiliate
-- The node's context for the affiliate, or the context that locks it when one does.
SELECT $map.getColumns("c") FROM $map.getTable("c")
 WHERE c.pk1 = (SELECT COALESCE(x.node_lock_override_pk1, x.pk1) FROM mi_affiliate_context x
                 WHERE x.mi_node_pk1 = ${param.nodeId} AND x.affiliate_id = ${param.affiliateId}
                   AND x.affiliate_group_id = ${param.affiliateGroupId}
#if($includeAssociatedObjectType)
                   AND x.associated_object_type = ${param.associatedObjectType}
#end
               )

-- @name load.context.affiliate.list
SELECT $map.getColumns("c") FROM $map.getTable("c")
 WHERE c.mi_node_pk1 = ${param.nodeId} AND c.affiliate_group_id = ${param.affiliateGroupId}
#if($includeAssociatedObjectType)
   AND c.associated_object_type = ${param.associatedObjectType}
#end

-- @name load.context.affiliate.list.heavy
SELECT $map.getColumns("c"), $map2.getColumns("n") FROM $map.getTable("c") JOIN $map2.getTable("n") ON n.pk1 = c.mi_node_pk1
 WHERE c.mi_node_pk1 = ${param.nodeId} AND c.affiliate_group_id = ${param.affiliateGroupId}
#if($includeAssociatedObjectType)
   AND c.associated_object_type = ${param.associatedObjectType}
#end
