-- Detaches files from content: one file by its id, or every file of a content item; the file rows go too.
CREATE OR REPLACE FUNCTION course_contents_files_rm(files_pk1 bigint DEFAULT NULL, course_contents_pk1 bigint DEFAULT NULL) RETURNS void AS $$
DECLARE
  v_files bigint[];
BEGIN
  SELECT array_agg(j.files_pk1) INTO v_files FROM course_contents_files j
   WHERE j.files_pk1 = course_contents_files_rm.files_pk1 OR j.course_contents_pk1 = course_contents_files_rm.course_contents_pk1;
  DELETE FROM course_contents_files j WHERE j.files_pk1 = ANY(v_files);
  DELETE FROM files f WHERE f.pk1 = ANY(v_files);
END;
$$ LANGUAGE plpgsql
