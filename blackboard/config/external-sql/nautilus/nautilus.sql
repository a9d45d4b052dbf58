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
