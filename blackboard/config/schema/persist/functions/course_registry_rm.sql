-- Removes a course registry entry (delete procedure of CourseRegistryEntryDbMap).
CREATE OR REPLACE FUNCTION course_registry_rm(p1 bigint)
RETURNS void
AS $$
BEGIN
  DELETE FROM course_registry WHERE course_registry.pk1 = course_registry_rm.p1;
END;
$$ LANGUAGE plpgsql
