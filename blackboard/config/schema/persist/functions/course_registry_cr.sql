-- Inserts a row of course_registry (insert procedure of CourseRegistryEntryDbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION course_registry_cr(registry_key varchar, registry_value varchar, crsmain_pk1 bigint, row_status int, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_registry (pk1, dtcreated, dtmodified, registry_key, registry_value, crsmain_pk1, row_status)
  VALUES (nextval('course_registry_seq'), clock_timestamp(), clock_timestamp(), course_registry_cr.registry_key, course_registry_cr.registry_value, course_registry_cr.crsmain_pk1, course_registry_cr.row_status)
  RETURNING course_registry.pk1 INTO course_registry_cr.pk1;
END;
$$ LANGUAGE plpgsql
