-- Named queries of the stored (archived) reports; values are bound parameters.

-- @name load.for.all
-- Every stored report with its tags and work context; without the admin entitlement only the
-- reports the user owns.
SELECT $map.getColumns("r"), $map2.getColumns("t"), $map3.getColumns("w")
  FROM $map.getTable("r")
  LEFT JOIN report_tag rt ON rt.report_pk1 = r.pk1
  LEFT JOIN $map2.getTable("t") ON t.pk1 = rt.tag_pk1
  LEFT JOIN $map3.getTable("w") ON w.pk1 = r.work_ctx_pk1
#if($notAdmin)
 WHERE r.report_owner = (SELECT u.user_id FROM users u WHERE u.pk1 = ${param.user_id})
#end
 ORDER BY r.pk1
