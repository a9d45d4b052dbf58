-- Named queries of group content (blackboard.platform.coursecontent.impl.GroupAssignmentManagerImpl); values are
-- bound parameters.

-- @name load.availgroupcontent.module
-- The content assigned to the group that is available to the user, in the group's order.
SELECT $map.getColumns("cc") FROM $map.getTable("cc")
  JOIN course_content_group ccg ON ccg.course_contents_pk1 = cc.pk1
 WHERE ccg.groups_pk1 = ${param.groupId} AND ccg.assigned_ind = 'Y'
   AND content_is_available(cc.pk1, ${param.userId}, cc.available_ind, cc.partially_visible_ind, cc.cnthndlr_handle,
                            cc.web_url_host, cc.start_date, cc.end_date, localtimestamp) = 'Y'
 ORDER BY ccg.group_position, cc.pk1
