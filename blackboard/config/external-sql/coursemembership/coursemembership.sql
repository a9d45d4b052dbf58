-- Named queries of course memberships (blackboard.persist.course.impl.CourseMembershipDAO).
-- $map is course_users (alias cm), $map2 users (alias u), $map3 course_users_uid (alias cmuid);
-- the criteria fragments the DAO passes use these aliases and cr for course_roles.

-- @name load.by.id.heavy
SELECT $map.getColumns("cm"), $map2.getColumns("u") FROM course_users cm JOIN users u ON u.pk1 = cm.users_pk1
 WHERE cm.pk1 = ${param.id}

-- @name load.by.id.heavy.with.batchuid
SELECT $map.getColumns("cm"), $map2.getColumns("u"), $map3.getColumns("cmuid")
  FROM course_users cm JOIN users u ON u.pk1 = cm.users_pk1 LEFT JOIN course_users_uid cmuid ON cmuid.course_users_pk1 = cm.pk1
 WHERE cm.pk1 = ${param.id}

-- @name load.by.id.with.batchuid
SELECT $map.getColumns("cm"), $map2.getColumns("cmuid")
  FROM course_users cm LEFT JOIN course_users_uid cmuid ON cmuid.course_users_pk1 = cm.pk1
 WHERE cm.pk1 = ${param.id}

-- @name load.by.userid.heavy
SELECT $map.getColumns("cm"), $map2.getColumns("u") FROM course_users cm JOIN users u ON u.pk1 = cm.users_pk1
#if($excludeDisabledCourses) JOIN course_main c ON c.pk1 = cm.crsmain_pk1 AND c.row_status = 0 #end
 WHERE cm.users_pk1 = ${param.userId} AND cm.row_status = 0
#if($onlyAvailable) AND cm.available_ind = 'Y' #end
 ORDER BY cm.display_order, cm.pk1

-- @name load.by.courseid.heavy
SELECT $map.getColumns("cm"), $map2.getColumns("u") FROM course_users cm JOIN users u ON u.pk1 = cm.users_pk1
 WHERE cm.crsmain_pk1 = ${param.courseId}
#if($activeMembershipsOnly) AND cm.row_status = 0 #end
#if($activeUsersOnly) AND u.row_status = 0 #end
#if($activateRolesSearch) AND $rolesSearchCriteria #end
#if($activateMembershipAvailableSearch) AND $availableSearchCriteria #end
#if($activateActAsInstructor) AND EXISTS (SELECT 1 FROM course_roles cr WHERE cr.course_role = cm.role AND $actAsInstructor) #end
#if($activateUserSearch) AND $userSearchCriteria #end
 ORDER BY cm.enrollment_date, cm.pk1

-- @name load.by.courseid.heavy.with.batchuid
SELECT $map.getColumns("cm"), $map2.getColumns("u"), $map3.getColumns("cmuid")
  FROM course_users cm JOIN users u ON u.pk1 = cm.users_pk1 LEFT JOIN course_users_uid cmuid ON cmuid.course_users_pk1 = cm.pk1
 WHERE cm.crsmain_pk1 = ${param.courseId}
#if($activeMembershipsOnly) AND cm.row_status = 0 #end
#if($activeUsersOnly) AND u.row_status = 0 #end
#if($activateRolesSearch) AND $rolesSearchCriteria #end
#if($activateMembershipAvailableSearch) AND $availableSearchCriteria #end
#if($activateActAsInstructor) AND EXISTS (SELECT 1 FROM course_roles cr WHERE cr.course_role = cm.role AND $actAsInstructor) #end
#if($activateUserSearch) AND $userSearchCriteria #end
 ORDER BY cm.enrollment_date, cm.pk1

-- @name load.by.courseid.with.batchuid
SELECT $map.getColumns("cm"), $map2.getColumns("cmuid")
  FROM course_users cm LEFT JOIN course_users_uid cmuid ON cmuid.course_users_pk1 = cm.pk1
 WHERE cm.crsmain_pk1 = ${param.courseId}
#if($activeMembershipsOnly) AND cm.row_status = 0 #end
#if($activeUsersOnly) AND u.row_status = 0 #end
#if($activateRolesSearch) AND $rolesSearchCriteria #end
#if($activateMembershipAvailableSearch) AND $availableSearchCriteria #end
#if($activateActAsInstructor) AND EXISTS (SELECT 1 FROM course_roles cr WHERE cr.course_role = cm.role AND $actAsInstructor) #end
#if($activateUserSearch) AND $userSearchCriteria #end
 ORDER BY cm.enrollment_date, cm.pk1

-- @name load.count.by.courseid
SELECT count(1) FROM course_users cm
#if($needsUsersTable || $activeUsersOnly) JOIN users u ON u.pk1 = cm.users_pk1 #end
 WHERE cm.crsmain_pk1 = ${param.courseId}
#if($activeMembershipsOnly) AND cm.row_status = 0 #end
#if($activeUsersOnly) AND u.row_status = 0 #end
#if($activateRolesSearch) AND $rolesSearchCriteria #end
#if($activateMembershipAvailableSearch) AND $availableSearchCriteria #end
#if($activateActAsInstructor) AND EXISTS (SELECT 1 FROM course_roles cr WHERE cr.course_role = cm.role AND $actAsInstructor) #end
#if($activateUserSearch) AND $userSearchCriteria #end

-- @name load.by.courseid.and.role.heavy
SELECT $map.getColumns("cm"), $map2.getColumns("u") FROM course_users cm JOIN users u ON u.pk1 = cm.users_pk1
 WHERE cm.crsmain_pk1 = ${param.courseId} AND cm.role = ${param.roleId} AND cm.row_status = 0
 ORDER BY cm.enrollment_date, cm.pk1

-- @name load.by.courseid.and.userid.heavy
SELECT $map.getColumns("cm"), $map2.getColumns("u") FROM course_users cm JOIN users u ON u.pk1 = cm.users_pk1
 WHERE cm.crsmain_pk1 = ${param.courseId} AND cm.users_pk1 = ${param.userId}
#if($useStatusCondition) AND cm.row_status = ${param.rowStatus} #end
#if($availableMembershipsOnly) AND cm.available_ind = 'Y' #end

-- @name load.for.enabled.users.by.courseid.lite
SELECT $map.getColumns("cm"), $map2.getColumns("u") FROM course_users cm JOIN users u ON u.pk1 = cm.users_pk1
 WHERE cm.crsmain_pk1 = ${param.courseId} AND cm.row_status = 0 AND u.row_status = 0

-- @name load.for.enabled.users.by.courseid.and.role.heavy
SELECT $map.getColumns("cm"), $map2.getColumns("u") FROM course_users cm JOIN users u ON u.pk1 = cm.users_pk1
 WHERE cm.crsmain_pk1 = ${param.courseId} AND cm.role = ${param.roleId} AND cm.row_status = 0 AND u.row_status = 0
#if($onlyAvailable) AND cm.available_ind = 'Y' AND u.available_ind = 'Y' #end

-- @name load.enabled.instructors.by.user
SELECT $map.getColumns("cm"), $map2.getColumns("u") FROM course_users cm JOIN users u ON u.pk1 = cm.users_pk1
 WHERE cm.users_pk1 = ${param.userId} AND cm.row_status = 0
   AND EXISTS (SELECT 1 FROM course_roles cr WHERE cr.course_role = cm.role AND cr.act_as_instructor_ind = 'Y')

-- @name load.count.by.groupid
SELECT count(1) FROM course_users cm JOIN group_users gu ON gu.course_users_pk1 = cm.pk1
 WHERE gu.groups_pk1 = ${param.groupId} AND cm.row_status = 0
