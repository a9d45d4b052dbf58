-- Deletes a row of application_setting by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION application_setting_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM application_setting t WHERE t.pk1 = application_setting_rm.p1;
END;
$$ LANGUAGE plpgsql
