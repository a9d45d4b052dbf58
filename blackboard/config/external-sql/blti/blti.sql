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
SELECT $map.getColumns("dc"), $map2.getColumns("h"),
       (SELECT count(*) FROM course_contents cc WHERE cc.cnthndlr_handle = 'resource/x-bb-blti-link'
           AND lower(cc.web_url_host) IN (SELECT lower(x.domain) FROM blti_domain_host x WHERE x.blti_domain_config_pk1 = dc.pk1)) AS usage_count,
       (SELECT count(*) FROM content_handlers ch JOIN blti_placement bp ON bp.pk1 = ch.blti_placement_pk1
          JOIN course_contents cc ON cc.cnthndlr_handle = ch.handle WHERE bp.blti_domain_config_pk1 = dc.pk1) AS usage_count_p,
       (SELECT count(*) FROM blti_placement p WHERE p.blti_domain_config_pk1 = dc.pk1) AS placement_count
  FROM $map.getTable("dc") LEFT JOIN $map2.getTable("h") ON h.blti_domain_config_pk1 = dc.pk1 AND h.primary_ind = 'Y'
 ORDER BY dc.pk1

-- @name lti_tool_config.loadAllWithCounts
SELECT $map.getColumns("tc"),
       (SELECT count(*) FROM course_contents cc WHERE cc.cnthndlr_handle = 'resource/x-bb-blti-link'
           AND lower(cc.web_url_host) IN (SELECT lower(x.domain) FROM blti_domain_host x
                                           WHERE x.blti_domain_config_pk1 = tc.blti_domain_config_pk1)) AS usage_count,
       (SELECT count(*) FROM content_handlers ch JOIN blti_placement bp ON bp.pk1 = ch.blti_placement_pk1
          JOIN course_contents cc ON cc.cnthndlr_handle = ch.handle WHERE bp.blti_domain_config_pk1 = tc.blti_domain_config_pk1) AS usage_count_p,
       (SELECT count(*) FROM blti_placement p WHERE p.blti_domain_config_pk1 = tc.blti_domain_config_pk1) AS placement_count
  FROM $map.getTable("tc") ORDER BY tc.pk1

-- @name blti_domain_config.loadAssociatedCoursesById
SELECT DISTINCT $map.getColumns("c") FROM $map.getTable("c") JOIN course_contents cc ON cc.crsmain_pk1 = c.pk1
  JOIN blti_domain_host h ON lower(h.domain) = lower(cc.web_url_host)
 WHERE h.blti_domain_config_pk1 = ${param.id} AND (cc.cnthndlr_handle = 'resource/x-bb-blti-link'
       OR cc.cnthndlr_handle LIKE 'resource/x-bb-bltiplacement-%')

-- @name blti_link.loadHeavyByCourseId
SELECT $map.getColumns("cc"), $map2.getColumns("dc"), $map3.getColumns("lc"), $map4.getColumns("p")
  FROM $map.getTable("cc")
  LEFT JOIN blti_domain_host h ON lower(h.domain) = lower(cc.web_url_host)
  LEFT JOIN $map2.getTable("dc") ON dc.pk1 = h.blti_domain_config_pk1
  LEFT JOIN $map3.getTable("lc") ON lc.course_contents_pk1 = cc.pk1
  LEFT JOIN $map4.getTable("p") ON p.pk1 = cc.parent_pk1
 WHERE cc.crsmain_pk1 = ${param.courseId} AND cc.cnthndlr_handle = 'resource/x-bb-blti-link'
 ORDER BY cc.pk1

-- @name blti_link.loadByCourseIdAndDomain
SELECT $map.getColumns("cc") FROM $map.getTable("cc")
 WHERE cc.crsmain_pk1 = ${param.courseId} AND cc.cnthndlr_handle = 'resource/x-bb-blti-link'
   AND lower(cc.web_url_host) = ${param.domain}
 ORDER BY cc.pk1

-- @name blti_link.loadCountByCourseIdAndDomain
SELECT count(*) FROM course_contents cc
 WHERE cc.crsmain_pk1 = ${param.courseId} AND cc.cnthndlr_handle = 'resource/x-bb-blti-link'
   AND lower(cc.web_url_host) = ${param.domain}

-- @name blti_link_cred.deleteByCourseIdAndDomain
DELETE FROM blti_link_credential
 WHERE course_contents_pk1 IN (SELECT cc.pk1 FROM course_contents cc WHERE cc.crsmain_pk1 = ${param.courseId}
                                  AND cc.cnthndlr_handle = 'resource/x-bb-blti-link' AND lower(cc.web_url_host) = ${param.domain})
