-- Seed rows of the system registry read by reporting and tracking: the statistics server that
-- TrackingReportTask posts to is this machine, the ETL keeps 30 days of logs, moves 1000 activity
-- rows a batch and keeps its last error, and scheduled reports are queued from midnight for 6
-- hours. Each statement leaves existing rows alone.
INSERT INTO system_registry (pk1, dtmodified, registry_key, registry_value, permissions)
SELECT nextval('system_registry_seq'), clock_timestamp(), 'reg_server', '127.0.0.1', 'N'
WHERE NOT EXISTS (SELECT 1 FROM system_registry WHERE registry_key = 'reg_server')
/
INSERT INTO system_registry (pk1, dtmodified, registry_key, registry_value, permissions)
SELECT nextval('system_registry_seq'), clock_timestamp(), 'ETL_Log_Days_Old_Limit', '30', 'N'
WHERE NOT EXISTS (SELECT 1 FROM system_registry WHERE registry_key = 'ETL_Log_Days_Old_Limit')
/
INSERT INTO system_registry (pk1, dtmodified, registry_key, registry_value, permissions)
SELECT nextval('system_registry_seq'), clock_timestamp(), 'ETL_aa_batch_size', '1000', 'N'
WHERE NOT EXISTS (SELECT 1 FROM system_registry WHERE registry_key = 'ETL_aa_batch_size')
/
INSERT INTO system_registry (pk1, dtmodified, registry_key, registry_value, permissions)
SELECT nextval('system_registry_seq'), clock_timestamp(), 'scheduled_report_queuing_start_time', '0:00', 'Y'
WHERE NOT EXISTS (SELECT 1 FROM system_registry WHERE registry_key = 'scheduled_report_queuing_start_time')
/
INSERT INTO system_registry (pk1, dtmodified, registry_key, registry_value, permissions)
SELECT nextval('system_registry_seq'), clock_timestamp(), 'scheduled_report_execution_duration', '6', 'Y'
WHERE NOT EXISTS (SELECT 1 FROM system_registry WHERE registry_key = 'scheduled_report_execution_duration')
/
INSERT INTO system_registry (pk1, dtmodified, registry_key, registry_value, permissions)
SELECT nextval('system_registry_seq'), clock_timestamp(), 'ETL_error_message', NULL, 'N'
WHERE NOT EXISTS (SELECT 1 FROM system_registry WHERE registry_key = 'ETL_error_message')
/
