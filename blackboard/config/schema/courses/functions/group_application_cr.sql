-- Inserts a row of group_application (group_application).
CREATE OR REPLACE FUNCTION group_application_cr(
    "groups_pk1" bigint DEFAULT NULL,
    "application" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO group_application ("pk1", "groups_pk1", "application")
  VALUES (nextval('group_application_seq'), group_application_cr."groups_pk1", group_application_cr."application")
  RETURNING group_application.pk1 INTO group_application_cr.pk1;
END;
$$ LANGUAGE plpgsql
