-- Inserts a queued task (insert procedure of QueueTaskDbMap, parameters by column name).
CREATE OR REPLACE FUNCTION queued_tasks_cr(title varchar, task_type varchar, concurrency_group varchar, status varchar,
    users_pk1 bigint, entry_node varchar, process_node varchar, start_date timestamp, end_date timestamp,
    arguments text, results text, progress int, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO queued_tasks (pk1, dtcreated, dtmodified, title, task_type, concurrency_group, status, users_pk1,
                            entry_node, process_node, start_date, end_date, arguments, results, progress)
  VALUES (nextval('queued_tasks_seq'), clock_timestamp(), clock_timestamp(), queued_tasks_cr.title,
          queued_tasks_cr.task_type, queued_tasks_cr.concurrency_group, queued_tasks_cr.status, queued_tasks_cr.users_pk1,
          queued_tasks_cr.entry_node, queued_tasks_cr.process_node, queued_tasks_cr.start_date, queued_tasks_cr.end_date,
          queued_tasks_cr.arguments, queued_tasks_cr.results, queued_tasks_cr.progress)
  RETURNING queued_tasks.pk1 INTO queued_tasks_cr.pk1;
END;
$$ LANGUAGE plpgsql
