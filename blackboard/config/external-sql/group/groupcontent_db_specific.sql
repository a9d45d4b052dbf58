-- Statements that enrol course members in a group
-- (blackboard.persist.course.impl.GroupMembershipDAO).

-- @name enroll_all_in
INSERT INTO group_users (pk1, groups_pk1, course_users_pk1, group_role)
SELECT nextval('group_users_seq'), ${param.group_id}, cu.pk1, 'BB_PARTICIPANT'
  FROM course_users cu
 WHERE cu.pk1 IN (${course_user_ids})
