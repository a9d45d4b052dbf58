-- Inserts a row of enum_attribute_type (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION enum_attribute_type_cr(
    "name" varchar DEFAULT NULL,
    "impl_class" varchar DEFAULT NULL,
    "value_type" integer DEFAULT NULL,
    "entity_datatype" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO enum_attribute_type ("pk1", "name", "impl_class", "value_type", "entity_datatype")
  VALUES (nextval('enum_attribute_type_seq'), enum_attribute_type_cr."name", enum_attribute_type_cr."impl_class", enum_attribute_type_cr."value_type", enum_attribute_type_cr."entity_datatype")
  RETURNING enum_attribute_type.pk1 INTO enum_attribute_type_cr.pk1;
END;
$$ LANGUAGE plpgsql
