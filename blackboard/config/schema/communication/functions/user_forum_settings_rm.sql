CREATE OR REPLACE FUNCTION user_forum_settings_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM user_forum_settings t WHERE t.pk1 = user_forum_settings_rm.p1;
END;
$$ LANGUAGE plpgsql
