-- Deletes a queued task (delete procedure of QueueTaskDbMap).
CREATE OR REPLACE FUNCTION queued_tasks_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM queued_tasks q WHERE q.pk1 = queued_tasks_rm.p1;
END;
$$ LANGUAGE plpgsql
