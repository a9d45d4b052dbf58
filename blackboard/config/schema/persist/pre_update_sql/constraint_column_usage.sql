-- The columns of each constraint, read by PostgreSQLSchema (getCCUViewName) when it compares check constraints.
CREATE OR REPLACE VIEW pg_constraint_column_usage AS
SELECT c.conname::text AS constraint_name, t.relname::text AS table_name, a.attname::text AS column_name
FROM pg_constraint c
JOIN pg_class t ON t.oid = c.conrelid
JOIN pg_namespace n ON n.oid = t.relnamespace AND n.nspname = current_schema()
JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = ANY (c.conkey)
/
