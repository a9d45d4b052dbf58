-- Gives a new course its grade center settings row (first and last name shown, weighted by category, two frozen
-- columns), at the latest grade center upgrade version (2) since a new course has nothing to upgrade.
CREATE OR REPLACE FUNCTION course_main_gradebook_tr() RETURNS trigger AS $$
BEGIN
  INSERT INTO gradebook_settings (pk1, crsmain_pk1, fl_ind, lf_ind, sid_ind, uid_ind, weighted_by_ind,
                                  num_frozen_columns, date_grade_modified, public_forced_ind, upgrade_version)
  VALUES (nextval('gradebook_settings_seq'), NEW.pk1, 'Y', 'N', 'N', 'N', 'C', 2, now(), 'N', 2);
  RETURN NEW;
END;
$$ LANGUAGE plpgsql
