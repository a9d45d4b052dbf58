-- Sets the row version of a grade center row (gradebook_grade, gradebook_main, ...) from one sequence on every write.
CREATE OR REPLACE FUNCTION gradebook_grade_version_tr() RETURNS trigger AS $$
BEGIN
  NEW.version := nextval('gradebook_version_seq');
  RETURN NEW;
END;
$$ LANGUAGE plpgsql
