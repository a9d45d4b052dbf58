-- Named queries of course menu entries (blackboard.persist.navigation.impl.CourseTocDbLoaderImpl); rows are
-- read with the columns of the course toc mapping plus content_available ('Y' when the entry's content is
-- available to the user, or it has none) and content_empty (the number of the content's children).

-- @name coursetoc.get_by_course_id
SELECT $map.getColumns("ct"),
       CASE WHEN cc.pk1 IS NULL OR content_is_available(cc.pk1, ${param.user_id}, cc.available_ind,
                 cc.partially_visible_ind, cc.cnthndlr_handle, cc.web_url_host, cc.start_date, cc.end_date,
                 localtimestamp) = 'Y' THEN 'Y' ELSE 'N' END AS content_available,
       (SELECT COUNT(*) FROM course_contents k WHERE k.parent_pk1 = ct.course_contents_pk1) AS content_empty
  FROM course_toc ct
  LEFT JOIN course_contents cc ON cc.pk1 = ct.course_contents_pk1
 WHERE ct.crsmain_pk1 = ${param.course_id}
   AND ct.enabled_ind = 'Y'
 ORDER BY ct."position", ct.pk1
