-- Inserts a row of enum_attribute_value (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION enum_attribute_value_cr(
    "label" varchar DEFAULT NULL,
    "string_value" varchar DEFAULT NULL,
    "enum_attribute_type_pk1" bigint DEFAULT NULL,
    "display_order" integer DEFAULT NULL,
    "available_ind" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO enum_attribute_value ("pk1", "label", "string_value", "enum_attribute_type_pk1", "display_order", "available_ind")
  VALUES (nextval('enum_attribute_value_seq'), enum_attribute_value_cr."label", enum_attribute_value_cr."string_value", enum_attribute_value_cr."enum_attribute_type_pk1", enum_attribute_value_cr."display_order", enum_attribute_value_cr."available_ind")
  RETURNING enum_attribute_value.pk1 INTO enum_attribute_value_cr.pk1;
END;
$$ LANGUAGE plpgsql
