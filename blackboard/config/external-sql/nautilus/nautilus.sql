-- Named queries of the notification store; values are bound parameters.

-- @name load.notification.item.groups_for_groups_enrolled_by_user
-- The groups of a course's notifications that the course user belongs to, optionally only of important notifications.
SELECT $map.getColumns("g")
  FROM $map.getTable("g")
  JOIN eud_item i ON i.pk1 = g.eud_item_pk1
  JOIN group_users gu ON gu.groups_pk1 = g.groups_pk1
 WHERE i.crsmain_pk1 = ${param.courseId} AND gu.course_users_pk1 = ${param.courseUserId}
#if($filterByImportantInd)   AND i.important_ind = ${param.isImportant}
#end
