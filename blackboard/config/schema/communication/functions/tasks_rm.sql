CREATE OR REPLACE FUNCTION tasks_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tasks_users u WHERE u.tasks_pk1 = tasks_rm.p1;
  DELETE FROM tasks t WHERE t.pk1 = tasks_rm.p1;
END;
$$ LANGUAGE plpgsql
