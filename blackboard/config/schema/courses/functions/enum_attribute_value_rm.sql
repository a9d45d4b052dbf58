-- Deletes a row of enum_attribute_value by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION enum_attribute_value_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM enum_attribute_value t WHERE t.pk1 = enum_attribute_value_rm.p1;
END;
$$ LANGUAGE plpgsql
