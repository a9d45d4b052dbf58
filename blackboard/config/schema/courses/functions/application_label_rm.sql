-- Deletes a row of application_label by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION application_label_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM application_label t WHERE t.pk1 = application_label_rm.p1;
END;
$$ LANGUAGE plpgsql
