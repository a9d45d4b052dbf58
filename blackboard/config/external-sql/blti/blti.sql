-- Named queries of the LTI DAOs (blackboard.persist.blti); values are bound parameters.
-- Domain configs come with their hosts ($map2), one row per host.

-- @name blti_domain_config.loadAll
SELECT $map.getColumns("dc"), $map2.getColumns("h")
  FROM $map.getTable("dc") LEFT JOIN $map2.getTable("h") ON h.blti_domain_config_pk1 = dc.pk1
 ORDER BY dc.pk1, h.pk1

-- @name blti_domain_config.loadById
SELECT $map.getColumns("dc"), $map2.getColumns("h")
  FROM $map.getTable("dc") LEFT JOIN $map2.getTable("h") ON h.blti_domain_config_pk1 = dc.pk1
 WHERE dc.pk1 = ${param.id}
 ORDER BY h.pk1

-- @name blti_domain_config.loadByDomain
SELECT $map.getColumns("dc"), $map2.getColumns("h")
  FROM $map.getTable("dc") LEFT JOIN $map2.getTable("h") ON h.blti_domain_config_pk1 = dc.pk1
 WHERE dc.pk1 IN (SELECT x.blti_domain_config_pk1 FROM blti_domain_host x WHERE lower(x.domain) = ${param.domain_name})
 ORDER BY dc.pk1, h.pk1

-- @name blti_domain_config.loadAllWithCounts
SELECT $map.getColumns("dc"), $map2.getColumns("h"), 0 AS usage_count,
       (SELECT count(*) FROM content_handlers ch JOIN blti_placement bp ON bp.pk1 = ch.blti_placement_pk1
          JOIN course_contents cc ON cc.cnthndlr_handle = ch.handle WHERE bp.blti_domain_config_pk1 = dc.pk1) AS usage_count_p,
       (SELECT count(*) FROM blti_placement p WHERE p.blti_domain_config_pk1 = dc.pk1) AS placement_count
  FROM $map.getTable("dc") LEFT JOIN $map2.getTable("h") ON h.blti_domain_config_pk1 = dc.pk1 AND h.primary_ind = 'Y'
 ORDER BY dc.pk1

-- @name lti_tool_config.loadAllWithCounts
SELECT $map.getColumns("tc"), 0 AS usage_count,
       (SELECT count(*) FROM content_handlers ch JOIN blti_placement bp ON bp.pk1 = ch.blti_placement_pk1
          JOIN course_contents cc ON cc.cnthndlr_handle = ch.handle WHERE bp.blti_domain_config_pk1 = tc.blti_domain_config_pk1) AS usage_count_p,
       (SELECT count(*) FROM blti_placement p WHERE p.blti_domain_config_pk1 = tc.blti_domain_config_pk1) AS placement_count
  FROM $map.getTable("tc") ORDER BY tc.pk1
