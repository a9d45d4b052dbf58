-- Seed rows of the system registry read by reporting and tracking: the statistics server that
-- TrackingReportTask posts to is this machine, and the ETL keeps 30 days of logs and moves 1000
-- activity rows a batch. Each statement leaves existing rows alone.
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
