-- Deletes a row of course_user_uploads by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)), or every upload
-- of a course's members (crsmain_pk1).
CREATE OR REPLACE FUNCTION course_user_uploads_rm(p1 bigint DEFAULT NULL, crsmain_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM course_user_uploads t WHERE t.pk1 = course_user_uploads_rm.p1
     OR t.course_users_pk1 IN (SELECT cu.pk1 FROM course_users cu WHERE cu.crsmain_pk1 = course_user_uploads_rm.crsmain_pk1);
END;
$$ LANGUAGE plpgsql
