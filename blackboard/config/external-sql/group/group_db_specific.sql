-- Statements that push the settings of a group set onto its member groups
-- (blackboard.persist.course.impl.GroupDAO).

-- @name group.sync
UPDATE groups g SET self_enroll_ind = s.self_enroll_ind, show_self_enroll_ind = s.show_self_enroll_ind,
       signup_ind = s.signup_ind, customize_ind = s.customize_ind, enroll_limit = s.enroll_limit,
       allow_edit_to_group_ind = s.allow_edit_to_group_ind, student_create_forum_ind = s.student_create_forum_ind,
       create_collab_recordings_ind = s.create_collab_recordings_ind
  FROM groups s
 WHERE s.pk1 = ${param.groupSetId} AND g.set_pk1 = s.pk1

-- @name group.availability.sync
UPDATE groups g SET available_ind = s.available_ind
  FROM groups s
 WHERE s.pk1 = ${param.groupSetId} AND g.set_pk1 = s.pk1
