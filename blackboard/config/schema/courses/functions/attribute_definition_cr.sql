-- Inserts a row of attribute_definition (attribute_definition).
CREATE OR REPLACE FUNCTION attribute_definition_cr(
    "name" text DEFAULT NULL,
    "description" text DEFAULT NULL,
    "label" text DEFAULT NULL,
    "table_name" text DEFAULT NULL,
    "column_name" text DEFAULT NULL,
    "column_name_2" text DEFAULT NULL,
    "column_name_3" text DEFAULT NULL,
    "attribute_def_type" integer DEFAULT NULL,
    "is_external" text DEFAULT NULL,
    "is_secure" text DEFAULT NULL,
    "is_securable" text DEFAULT NULL,
    "user_visible_ind" text DEFAULT NULL,
    "writable_ind" text DEFAULT NULL,
    "is_system_required" text DEFAULT NULL,
    "entity_datatype" text DEFAULT NULL,
    "value_type" integer DEFAULT NULL,
    "status" integer DEFAULT NULL,
    "enum_attribute_type_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO attribute_definition ("pk1", "name", "description", "label", "table_name", "column_name", "column_name_2", "column_name_3", "attribute_def_type", "is_external", "is_secure", "is_securable", "user_visible_ind", "writable_ind", "is_system_required", "entity_datatype", "value_type", "status", "enum_attribute_type_pk1")
  VALUES (nextval('attribute_definition_seq'), attribute_definition_cr."name", attribute_definition_cr."description", attribute_definition_cr."label", attribute_definition_cr."table_name", attribute_definition_cr."column_name", attribute_definition_cr."column_name_2", attribute_definition_cr."column_name_3", attribute_definition_cr."attribute_def_type", attribute_definition_cr."is_external", attribute_definition_cr."is_secure", attribute_definition_cr."is_securable", attribute_definition_cr."user_visible_ind", attribute_definition_cr."writable_ind", attribute_definition_cr."is_system_required", attribute_definition_cr."entity_datatype", attribute_definition_cr."value_type", attribute_definition_cr."status", attribute_definition_cr."enum_attribute_type_pk1")
  RETURNING attribute_definition.pk1 INTO attribute_definition_cr.pk1;
END;
$$ LANGUAGE plpgsql
