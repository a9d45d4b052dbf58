-- The system default grading schema that new courses copy as their Letter schema: one tabular schema and its
-- bands, highest first (a score above the first band's upper bound takes its symbol, one below the last takes F).
INSERT INTO predefined_gb_translator (pk1, title, scale_type, table_ind, percentage_ind, numeric_ind)
SELECT nextval('predefined_gb_translator_seq'), 'Letter.title', 'T', 'Y', 'N', 'N'
WHERE NOT EXISTS (SELECT 1 FROM predefined_gb_translator x WHERE x.scale_type = 'T')
/
INSERT INTO predefined_gb_symbol (pk1, symbol, lower_bound, upper_bound, absolute_translation)
SELECT nextval('predefined_gb_symbol_seq'), s.symbol, s.lower_bound, s.upper_bound, s.absolute_translation
  FROM (SELECT * FROM (VALUES (1, 'A', 90.0, 100.0, 95.0), (2, 'B', 80.0, 89.99, 85.0), (3, 'C', 70.0, 79.99, 75.0),
                              (4, 'D', 60.0, 69.99, 65.0), (5, 'F', 0.0, 59.99, 50.0))
                AS v(n, symbol, lower_bound, upper_bound, absolute_translation) ORDER BY v.n) s
 WHERE NOT EXISTS (SELECT 1 FROM predefined_gb_symbol x)
/
