-- Inserts a row of user_forum_settings (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION user_forum_settings_cr(users_pk1 bigint, forummain_pk1 bigint, srch_sort varchar, msg_sort varchar, alias varchar, subscribed_ind varchar, forum_role varchar, dt_last_visit timestamp, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO user_forum_settings (pk1, dtcreated, dtmodified, users_pk1, forummain_pk1, srch_sort, msg_sort, alias, subscribed_ind, forum_role, dt_last_visit)
  VALUES (nextval('user_forum_settings_seq'), clock_timestamp(), clock_timestamp(), user_forum_settings_cr.users_pk1, user_forum_settings_cr.forummain_pk1, user_forum_settings_cr.srch_sort, user_forum_settings_cr.msg_sort, user_forum_settings_cr.alias, user_forum_settings_cr.subscribed_ind, user_forum_settings_cr.forum_role, user_forum_settings_cr.dt_last_visit)
  RETURNING user_forum_settings.pk1 INTO user_forum_settings_cr.pk1;
END;
$$ LANGUAGE plpgsql
