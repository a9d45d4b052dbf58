-- Named queries of discussion forums; values are bound parameters.

-- @name loadForumsWithStatus
-- The forums of a conference in their order, each with its status for the user: whether it is open to the user
-- (forum_is_enabled), its published messages, their distinct authors, those the user has read and the unread ones
-- that answer the user's own posts. The status columns are named by the variables isEnabled, totalCount,
-- totalParticipant, readCount and unreadRepliesToMeCount.
SELECT $map.getColumns("f"), $map2.getColumns() FROM (
  SELECT x.*,
         forum_is_enabled(x.pk1, ${param.users_pk1}) AS $isEnabled,
         (SELECT count(*) FROM msg_main m WHERE m.forummain_pk1 = x.pk1 AND m.lifecycle = 'PUBLISHED') AS $totalCount,
         (SELECT count(DISTINCT m.users_pk1) FROM msg_main m
           WHERE m.forummain_pk1 = x.pk1 AND m.lifecycle = 'PUBLISHED') AS $totalParticipant,
         (SELECT count(*) FROM msg_main m
           WHERE m.forummain_pk1 = x.pk1 AND m.lifecycle = 'PUBLISHED'
             AND EXISTS (SELECT 1 FROM user_msg_state s WHERE s.msgmain_pk1 = m.pk1
                            AND s.users_pk1 = ${param.users_pk1} AND s.read_state_ind = 'Y')) AS $readCount,
         (SELECT count(*) FROM msg_main m JOIN msg_main p ON p.pk1 = m.msgmain_pk1
           WHERE m.forummain_pk1 = x.pk1 AND m.lifecycle = 'PUBLISHED' AND p.users_pk1 = ${param.users_pk1}
             AND NOT EXISTS (SELECT 1 FROM user_msg_state s WHERE s.msgmain_pk1 = m.pk1
                                AND s.users_pk1 = ${param.users_pk1} AND s.read_state_ind = 'Y')) AS $unreadRepliesToMeCount
    FROM forum_main x
   WHERE x.confmain_pk1 = ${param.confmain_pk1}
) f
 ORDER BY f.order_num, f.pk1

-- @name load_only_forumid_by_linkrefid
-- The forum of the course whose grade link reference id (the FORUM_GRADE_HANDLE entry of its registry) is the given one.
SELECT f.pk1 FROM forum_main f
  JOIN conference_main c ON c.pk1 = f.confmain_pk1
  JOIN forum_registry r ON r.forummain_pk1 = f.pk1
 WHERE c.crsmain_pk1 = ${param.courseId} AND r.registry_key = 'FORUM_GRADE_HANDLE'
   AND r.registry_value = ${param.linkrefid}

-- @name load_forumid_by_linkrefid
-- The forum of the course whose grade link reference id (the FORUM_GRADE_HANDLE entry of its registry) is the given
-- one, or else the forum of the course's message that has it.
SELECT f.pk1 FROM forum_main f
  JOIN conference_main c ON c.pk1 = f.confmain_pk1
  JOIN forum_registry r ON r.forummain_pk1 = f.pk1
 WHERE c.crsmain_pk1 = ${param.courseId} AND r.registry_key = 'FORUM_GRADE_HANDLE'
   AND r.registry_value = ${param.linkrefid}
UNION ALL
SELECT m.forummain_pk1 FROM msg_main m
  JOIN forum_main f ON f.pk1 = m.forummain_pk1
  JOIN conference_main c ON c.pk1 = f.confmain_pk1
 WHERE c.crsmain_pk1 = ${param.courseId} AND m.linkrefid = ${param.linkrefid}

-- @name update_group_name
-- The forums of a group's discussion board take the group's name.
UPDATE forum_main SET name = ${param.groupName}
 WHERE confmain_pk1 IN (SELECT c.pk1 FROM conference_main c WHERE c.groups_pk1 = ${param.groupId})

-- @name sync_group_name
-- The forums of a group's discussion board named after the group's previous name take its new name.
UPDATE forum_main SET name = ${param.groupName}
 WHERE name = ${param.previousGroupName}
   AND confmain_pk1 IN (SELECT c.pk1 FROM conference_main c WHERE c.groups_pk1 = ${param.groupId})
