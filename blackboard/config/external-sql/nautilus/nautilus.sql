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

-- @name update.notification_status_as_soft_delete
-- Marks as deleted ('D') the receivers of the replaceable, important items that the given item overrides: items
-- whose source is the given item's parent (when it has a sender), and items of the same parent and source; with
-- replacement policy 'R' only the receivers that also hold a row on the given item.
UPDATE eud_item_recipient SET status = 'D'
 WHERE pk1 IN (SELECT r1.pk1 FROM eud_item e1, eud_item e2, eud_item_recipient r1, eud_item_recipient r2
                WHERE e2.pk1 = ${param.eud_item_pk1} AND r1.type = 'R' AND r1.eud_item_pk1 = e1.pk1
                  AND r2.eud_item_pk1 = e2.pk1 AND e1.can_replace_ind = 'Y' AND e1.important_ind = 'Y'
                  AND e2.parent_id = e1.source_id AND r2.type = 'S' AND e2.pk1 <> e1.pk1
#if( "$!replacement_policy" == "R" )
                  AND r2.user_pk1 = r1.user_pk1
#end
               UNION ALL
               SELECT r1.pk1 FROM eud_item e1, eud_item e2, eud_item_recipient r1, eud_item_recipient r2
                WHERE e2.pk1 = ${param.eud_item_pk1} AND r1.type = 'R' AND r1.eud_item_pk1 = e1.pk1
                  AND r2.eud_item_pk1 = e2.pk1 AND e1.can_replace_ind = 'Y' AND e1.important_ind = 'Y'
                  AND e2.parent_id = e1.parent_id AND e2.source_type = e1.source_type AND e2.source_id = e1.source_id
                  AND e2.pk1 <> e1.pk1
#if( "$!replacement_policy" == "R" )
                  AND r2.user_pk1 = r1.user_pk1
#end
              )

-- @name load.source.ids.of.first.level.notifications.by.courseid
-- The source ids of a course's notifications that have no parent (the ones the modules register at start-up).
SELECT i.parent_id, i.source_id, i.source_type, i.event_type, i.crs_contents_pk1
  FROM eud_item i
 WHERE i.crsmain_pk1 = ${param.courseId} AND i.parent_id IS NULL
 ORDER BY i.source_type, i.pk1

-- @name load.notification_counts_by_course
SELECT c.pk1, c.course_name, count(DISTINCT i.pk1) AS item_count, count(r.pk1) AS recipient_count
  FROM eud_item i
  JOIN course_main c ON c.pk1 = i.crsmain_pk1
  LEFT JOIN eud_item_recipient r ON r.eud_item_pk1 = i.pk1
 GROUP BY c.pk1, c.course_name
 ORDER BY item_count DESC, c.course_name

-- @name load.notification_counts_by_event
SELECT i.source_type, i.event_type, count(DISTINCT i.pk1) AS item_count, count(r.pk1) AS recipient_count
  FROM eud_item i
  LEFT JOIN eud_item_recipient r ON r.eud_item_pk1 = i.pk1
 GROUP BY i.source_type, i.event_type
 ORDER BY item_count DESC, i.source_type, i.event_type

-- @name load.notification_counts_by_user
SELECT u.pk1, u.user_id, count(DISTINCT r.eud_item_pk1) AS item_count
  FROM eud_item_recipient r
  JOIN users u ON u.pk1 = r.user_pk1
 GROUP BY u.pk1, u.user_id
 ORDER BY item_count DESC, u.user_id

-- @name load.user.ids.who.have.not.submitted.attempt.by.course.and.gradable.item.id
-- The course's enrolled students with no attempt on the gradable item other than one in progress (3).
SELECT cu.users_pk1 FROM course_users cu
 WHERE cu.crsmain_pk1 = ${param.courseId} AND cu.role = 'S' AND cu.row_status = 0
   AND NOT EXISTS (SELECT 1 FROM gradebook_grade g JOIN attempt a ON a.gradebook_grade_pk1 = g.pk1
                    WHERE g.gradebook_main_pk1 = ${param.gradableItemId} AND g.course_users_pk1 = cu.pk1 AND a.status <> 3)
 ORDER BY cu.users_pk1

-- @name load.group.ids.who.have.not.submitted.attempt.by.gradable.item.id
-- The groups assigned to the gradable item's content with no group attempt other than one in progress (3).
SELECT ccg.groups_pk1 FROM gradebook_main m
  JOIN course_content_group ccg ON ccg.course_contents_pk1 = m.course_contents_pk1
 WHERE m.pk1 = ${param.gradableItemId} AND ccg.assigned_ind = 'Y'
   AND NOT EXISTS (SELECT 1 FROM group_attempt ga
                    WHERE ga.gradebook_main_pk1 = m.pk1 AND ga.groups_pk1 = ccg.groups_pk1 AND ga.status <> 3)
 ORDER BY ccg.groups_pk1

-- @name load.course.ids.of.user.custom.method.setting
-- The courses in which the user has course-specific ('S') notification method settings.
SELECT DISTINCT s.crsmain_pk1 FROM eud_method_setting s
 WHERE s.owner_pk1 = ${param.userId} AND s.setting_level = 'S' AND s.crsmain_pk1 IS NOT NULL
