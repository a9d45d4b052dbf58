-- The default data source SYSTEM (DataSourceManager.DEFAULT_SOURCE), whose id 2 Course.validate gives a course
-- that names none.
INSERT INTO data_source (pk1, batch_uid, description)
SELECT 2, 'SYSTEM', 'System data source'
WHERE NOT EXISTS (SELECT 1 FROM data_source WHERE pk1 = 2)
/
SELECT setval('data_source_seq', GREATEST((SELECT max(pk1) FROM data_source), 2))
/
