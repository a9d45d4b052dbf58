-- Writes one log row of the purge and sync jobs (PurgeSyncLogManager): the message, the application
-- server it ran on and the job type (PURGE or SYNC).
CREATE OR REPLACE FUNCTION PurgeSync_Log_Message(message varchar, node_id varchar, job_type varchar) RETURNS void AS $$
BEGIN
  INSERT INTO purgesync_log (pk1, log_date, message, node_id, job_type)
  VALUES (nextval('purgesync_log_seq'), clock_timestamp(), PurgeSync_Log_Message.message, PurgeSync_Log_Message.node_id,
          PurgeSync_Log_Message.job_type);
END;
$$ LANGUAGE plpgsql
