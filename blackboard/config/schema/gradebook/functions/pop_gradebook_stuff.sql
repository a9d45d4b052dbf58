-- Gives a course (p_crsmain_pk1) its grade center settings row (first and last name shown, weighted by category, two frozen
-- columns), at the latest grade center upgrade version (2) since the course has nothing to upgrade, and its
-- system grading schemas: Score (which new columns take), Percentage, Complete/Incomplete, Text, and a Letter
-- schema copied with its symbols from the system default schema (predefined_gb_translator / predefined_gb_symbol).
CREATE OR REPLACE FUNCTION pop_gradebook_stuff(p_crsmain_pk1 bigint) RETURNS void AS $$
DECLARE
  v_letter bigint;
BEGIN
  INSERT INTO gradebook_settings (pk1, crsmain_pk1, fl_ind, lf_ind, sid_ind, uid_ind, weighted_by_ind,
                                  num_frozen_columns, date_grade_modified, public_forced_ind, upgrade_version)
  VALUES (nextval('gradebook_settings_seq'), pop_gradebook_stuff.p_crsmain_pk1, 'Y', 'N', 'N', 'N', 'C', 2, now(), 'N', 2);
  INSERT INTO gradebook_translator (pk1, title, scale_type, table_ind, percentage_ind, numeric_ind, crsmain_pk1,
                                    user_defined, date_added, date_modified)
  SELECT nextval('gradebook_translator_seq'), t.title, t.scale_type, t.table_ind, t.percentage_ind, t.numeric_ind,
         pop_gradebook_stuff.p_crsmain_pk1, 'N', now(), now()
    FROM (VALUES (1, 'Score.title', 'S', 'N', 'N', 'Y'), (2, 'Percentage.title', 'P', 'N', 'Y', 'Y'),
                 (3, 'Complete/Incomplete.title', 'C', 'N', 'N', 'N'), (4, 'Text.title', 'X', 'N', 'N', 'N'))
         AS t(n, title, scale_type, table_ind, percentage_ind, numeric_ind)
   ORDER BY t.n;
  FOR v_letter IN
    INSERT INTO gradebook_translator (pk1, title, scale_type, table_ind, percentage_ind, numeric_ind, crsmain_pk1,
                                      user_defined, date_added, date_modified)
    SELECT nextval('gradebook_translator_seq'), p.title, p.scale_type, p.table_ind, p.percentage_ind, p.numeric_ind,
           pop_gradebook_stuff.p_crsmain_pk1, 'N', now(), now()
      FROM predefined_gb_translator p WHERE p.scale_type = 'T'
    RETURNING pk1
  LOOP
    INSERT INTO gradebook_symbol (pk1, symbol, lower_bound, upper_bound, absolute_translation, gradebook_translator_pk1)
    SELECT nextval('gradebook_symbol_seq'), s.symbol, s.lower_bound, s.upper_bound, s.absolute_translation, v_letter
      FROM (SELECT * FROM predefined_gb_symbol ORDER BY pk1) s;
  END LOOP;
END;
$$ LANGUAGE plpgsql
