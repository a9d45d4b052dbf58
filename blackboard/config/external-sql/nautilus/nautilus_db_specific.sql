-- Named queries of the notification store that read recipients in bulk; values are bound
-- parameters. Recipient status: U unprocessed, N notified, F pending digest, D deleted, Z neuter;
-- recipient type: S sender, R receiver.

-- @name load.ready.notifications
SELECT $map.getColumns("i"), r.user_pk1 AS recipient_user_pk1, c.course_id, c.course_name, c.service_level,
       r.group_pk1, g.group_name
  FROM $map.getTable("i")
  JOIN eud_item_recipient r ON r.eud_item_pk1 = i.pk1
  LEFT JOIN course_main c ON c.pk1 = i.crsmain_pk1
  LEFT JOIN groups g ON g.pk1 = r.group_pk1
 WHERE r.status = 'U' AND r.type = 'R' AND i.data_pending_ind = 'N'
   AND (i.start_date IS NULL OR i.start_date <= current_timestamp)
 ORDER BY i.pk1, r.user_pk1

-- @name load.notifications.by.notification.id
SELECT i.*, r.user_pk1 AS recipient_user_pk1, c.course_id, c.course_name, c.service_level,
       r.group_pk1, g.group_name
  FROM eud_item i
  JOIN eud_item_recipient r ON r.eud_item_pk1 = i.pk1
  LEFT JOIN course_main c ON c.pk1 = i.crsmain_pk1
  LEFT JOIN groups g ON g.pk1 = r.group_pk1
 WHERE i.pk1 = ${param.notificationId} AND r.type = 'R' AND r.status <> 'D'
 ORDER BY r.user_pk1

-- @name load.available.notifications
-- A user's started, unfinished notifications with that user's recipient row, in one course or (course id 0) all;
-- sourceEventsMap, when not empty, maps source types to SQL lists of event types that NotificationItemDAO builds
-- from the modules' registered events; they are placed in the text as built, the other values are bound.
SELECT $map.getColumns("i"), r.pk1, r.group_pk1, r.type, r.seen_ind,
       (SELECT count(*) FROM eud_item_recipient x WHERE x.eud_item_pk1 = i.pk1 AND x.type = 'R' AND x.status <> 'D')
         AS receiver_count
  FROM $map.getTable("i")
  JOIN eud_item_recipient r ON r.eud_item_pk1 = i.pk1
 WHERE r.user_pk1 = ${param.userId} AND r.status <> 'D' AND i.data_pending_ind = 'N'
   AND (${param.courseId} = 0 OR i.crsmain_pk1 = ${param.courseId})
   AND (i.start_date IS NULL OR i.start_date <= current_timestamp)
   AND (i.end_date IS NULL OR i.end_date > current_timestamp)
#if(!$sourceEventsMap.isEmpty())
   AND (#foreach($source in $sourceEventsMap.keySet())#if($velocityCount > 1) OR #end(i.source_type = '$source' AND i.event_type IN $sourceEventsMap.get($source))#end)
#end
 ORDER BY i.start_date DESC, i.pk1 DESC

-- @name count.available.notifications
-- The number of notifications load.available.notifications returns, with the same conditions.
SELECT count(*)
  FROM $map.getTable("i")
  JOIN eud_item_recipient r ON r.eud_item_pk1 = i.pk1
 WHERE r.user_pk1 = ${param.userId} AND r.status <> 'D' AND i.data_pending_ind = 'N'
   AND (${param.courseId} = 0 OR i.crsmain_pk1 = ${param.courseId})
   AND (i.start_date IS NULL OR i.start_date <= current_timestamp)
   AND (i.end_date IS NULL OR i.end_date > current_timestamp)
#if(!$sourceEventsMap.isEmpty())
   AND (#foreach($source in $sourceEventsMap.keySet())#if($velocityCount > 1) OR #end(i.source_type = '$source' AND i.event_type IN $sourceEventsMap.get($source))#end)
#end

-- @name load.available.notifications.for.group
-- As load.available.notifications, for one course and the user's recipient rows of one group.
SELECT $map.getColumns("i"), r.pk1, r.group_pk1, r.type, r.seen_ind,
       (SELECT count(*) FROM eud_item_recipient x WHERE x.eud_item_pk1 = i.pk1 AND x.type = 'R' AND x.status <> 'D')
         AS receiver_count
  FROM $map.getTable("i")
  JOIN eud_item_recipient r ON r.eud_item_pk1 = i.pk1
 WHERE r.user_pk1 = ${param.userId} AND r.group_pk1 = ${param.groupId} AND r.status <> 'D'
   AND i.crsmain_pk1 = ${param.courseId} AND i.data_pending_ind = 'N'
   AND (i.start_date IS NULL OR i.start_date <= current_timestamp)
   AND (i.end_date IS NULL OR i.end_date > current_timestamp)
#if(!$sourceEventsMap.isEmpty())
   AND (#foreach($source in $sourceEventsMap.keySet())#if($velocityCount > 1) OR #end(i.source_type = '$source' AND i.event_type IN $sourceEventsMap.get($source))#end)
#end
 ORDER BY i.start_date DESC, i.pk1 DESC

-- @name load.notification_system_counts
SELECT (SELECT count(DISTINCT i.crsmain_pk1) FROM eud_item i) AS course_count,
       (SELECT count(*) FROM eud_item) AS item_count,
       (SELECT count(*) FROM eud_item_recipient) AS recipient_count,
       (SELECT count(DISTINCT r.user_pk1) FROM eud_item_recipient r) AS user_count

-- @name load.notifications.for.blitz.email
-- Per receiver and course, the number of notifications a blitz (its task id as uuid) registered.
SELECT r.user_pk1, i.crsmain_pk1 AS course_pk1, c.course_name, count(*) AS item_count
  FROM eud_item_recipient r
  JOIN eud_item i ON i.pk1 = r.eud_item_pk1
  JOIN course_main c ON c.pk1 = i.crsmain_pk1
 WHERE r.uuid = ${param.uuid} AND r.type = 'R' AND r.status <> 'D'
 GROUP BY r.user_pk1, i.crsmain_pk1, c.course_name
 ORDER BY r.user_pk1, c.course_name

-- @name load.ready.notifications.for.digest.email
-- The receivers pending digest ('F') with their notifications, by receiver, course and source type.
SELECT $map.getColumns("i"), r.user_pk1 AS recipient_user_pk1, c.course_id, c.course_name, c.service_level
  FROM $map.getTable("i")
  JOIN eud_item_recipient r ON r.eud_item_pk1 = i.pk1
  JOIN course_main c ON c.pk1 = i.crsmain_pk1
 WHERE r.status = 'F' AND r.type = 'R'
 ORDER BY r.user_pk1, i.crsmain_pk1, i.source_type, i.pk1
