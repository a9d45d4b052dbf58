-- Deletes a row of external_courses by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION external_courses_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM external_courses t WHERE t.pk1 = external_courses_rm.p1;
END;
$$ LANGUAGE plpgsql
