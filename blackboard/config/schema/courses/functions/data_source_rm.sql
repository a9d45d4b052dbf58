-- Deletes a row of data_source by its key; the courses and memberships it owned keep their rows with no data source.
CREATE OR REPLACE FUNCTION data_source_rm(p1 bigint) RETURNS void AS $$
BEGIN
  UPDATE course_main SET data_src_pk1 = NULL WHERE data_src_pk1 = data_source_rm.p1;
  UPDATE course_users SET data_src_pk1 = NULL WHERE data_src_pk1 = data_source_rm.p1;
  DELETE FROM data_source t WHERE t.pk1 = data_source_rm.p1;
END;
$$ LANGUAGE plpgsql
