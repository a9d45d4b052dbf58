-- Inserts a row of user_registry (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION user_registry_cr(registry_key varchar, registry_value varchar, users_pk1 bigint, users_sos_id_pk2 bigint, row_status int, required_ind varchar, registry_long_value text, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO user_registry (pk1, dtcreated, dtmodified, registry_key, registry_value, users_pk1, users_sos_id_pk2, row_status, required_ind, registry_long_value)
  VALUES (nextval('user_registry_seq'), clock_timestamp(), clock_timestamp(), user_registry_cr.registry_key, user_registry_cr.registry_value, user_registry_cr.users_pk1, user_registry_cr.users_sos_id_pk2, user_registry_cr.row_status, user_registry_cr.required_ind, user_registry_cr.registry_long_value)
  RETURNING user_registry.pk1 INTO user_registry_cr.pk1;
END;
$$ LANGUAGE plpgsql
