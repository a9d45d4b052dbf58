-- Deletes a row of design_template by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION design_template_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM design_template t WHERE t.pk1 = design_template_rm.p1;
END;
$$ LANGUAGE plpgsql
