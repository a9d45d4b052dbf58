-- Deletes a row of enum_attribute_type by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)), with its values.
CREATE OR REPLACE FUNCTION enum_attribute_type_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM enum_attribute_value WHERE enum_attribute_type_pk1 = enum_attribute_type_rm.p1;
  DELETE FROM enum_attribute_type t WHERE t.pk1 = enum_attribute_type_rm.p1;
END;
$$ LANGUAGE plpgsql
