-- Inserts a row of group_users (group_users).
CREATE OR REPLACE FUNCTION group_users_cr(
    "groups_pk1" bigint DEFAULT NULL,
    "course_users_pk1" bigint DEFAULT NULL,
    "group_role" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO group_users ("pk1", "groups_pk1", "course_users_pk1", "group_role")
  VALUES (nextval('group_users_seq'), group_users_cr."groups_pk1", group_users_cr."course_users_pk1", group_users_cr."group_role")
  RETURNING group_users.pk1 INTO group_users_cr.pk1;
END;
$$ LANGUAGE plpgsql
