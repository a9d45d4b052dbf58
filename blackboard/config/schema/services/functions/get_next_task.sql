-- Assigns the next waiting task (or the given one) to the node and returns its pk1 (null if none).
-- A task of a concurrency group with a global limit waits while that many of its group are
-- assigned or running. Status values: W WAITING, A ASSIGNED, R RUNNING.
CREATE OR REPLACE FUNCTION get_next_task(node_name varchar, singletaskpk1 bigint, OUT pk1 bigint) AS $$
BEGIN
  SELECT q.pk1 INTO pk1
    FROM queued_tasks q
   WHERE q.status = 'W'
     AND (singletaskpk1 IS NULL OR q.pk1 = singletaskpk1)
     AND NOT EXISTS (SELECT 1 FROM queued_task_limit l
                      WHERE l.task_type = COALESCE(q.concurrency_group, q.task_type)
                        AND l.max_concurrent_globally <=
                            (SELECT count(*) FROM queued_tasks r
                              WHERE r.status IN ('A', 'R')
                                AND COALESCE(r.concurrency_group, r.task_type) = l.task_type))
   ORDER BY q.pk1
   LIMIT 1
   FOR UPDATE SKIP LOCKED;
  IF pk1 IS NOT NULL THEN
    UPDATE queued_tasks q SET status = 'A', process_node = node_name, dtmodified = clock_timestamp()
     WHERE q.pk1 = get_next_task.pk1;
  END IF;
END;
$$ LANGUAGE plpgsql
