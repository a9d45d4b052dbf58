-- Named queries of discussion boards (conferences); values are bound parameters.

-- @name loadUsersByGroupIdAndUsers
-- The enrolled course members of a group, each with its user, by user name; with needSearch only those whose given
-- or family name holds q.
SELECT $map.getColumns("cm"), $map2.getColumns("u")
  FROM $map.getTable("cm")
  JOIN $map2.getTable("u") ON u.pk1 = cm.users_pk1
  JOIN group_users g ON g.course_users_pk1 = cm.pk1
 WHERE g.groups_pk1 = ${param.groupId}
   AND cm.row_status = 0
#if($needSearch)
   AND (lower(u.firstname) LIKE ${param.q} OR lower(u.lastname) LIKE ${param.q})
#end
 ORDER BY u.user_id

-- @name update_group_name
-- A group's discussion board takes the group's name.
UPDATE conference_main SET name = ${param.groupName} WHERE groups_pk1 = ${param.groupId}
