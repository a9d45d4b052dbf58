-- Deletes a row of gateway_categories_roles by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION gateway_categories_roles_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM gateway_categories_roles t WHERE t.pk1 = gateway_categories_roles_rm.p1;
END;
$$ LANGUAGE plpgsql
