-- Deletes a row of admin_panel_communication by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION admin_panel_communication_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM admin_panel_communication t WHERE t.pk1 = admin_panel_communication_rm.p1;
END;
$$ LANGUAGE plpgsql
