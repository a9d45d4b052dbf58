-- Deletes a row of template_course by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION template_course_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM template_course t WHERE t.pk1 = template_course_rm.p1;
END;
$$ LANGUAGE plpgsql
