-- Seed rows of the system registry read by reporting and tracking: the statistics server that
-- TrackingReportTask posts to is this machine, the ETL keeps 30 days of logs, moves 1000 activity
-- rows a batch and keeps its last error, and scheduled reports are queued from midnight for 6
-- hours. Existing rows are left alone.
INSERT INTO system_registry (pk1, dtmodified, registry_key, registry_value, permissions)
SELECT nextval('system_registry_seq'), clock_timestamp(), r.registry_key, r.registry_value, r.permissions
FROM (VALUES ('reg_server', '127.0.0.1', 'N'), ('ETL_Log_Days_Old_Limit', '30', 'N'), ('ETL_aa_batch_size', '1000', 'N'),
             ('scheduled_report_queuing_start_time', '0:00', 'Y'), ('scheduled_report_execution_duration', '6', 'Y'),
             ('ETL_error_message', NULL, 'N')) AS r(registry_key, registry_value, permissions)
WHERE NOT EXISTS (SELECT 1 FROM system_registry x WHERE x.registry_key = r.registry_key)
/
