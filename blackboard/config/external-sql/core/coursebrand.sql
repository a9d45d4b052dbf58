-- Named queries of the course brand DAO (blackboard.portal.persist.impl.CourseBrandDAO).

-- @name load.first.coursebrand
SELECT $map.getColumns("b") FROM $map.getTable("b") ORDER BY b.pk1 LIMIT 1
