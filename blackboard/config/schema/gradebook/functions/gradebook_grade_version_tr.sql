CREATE OR REPLACE FUNCTION gradebook_grade_version_tr() RETURNS trigger AS $$
BEGIN
  NEW.version := nextval('gradebook_version_seq');
  RETURN NEW;
END;
$$ LANGUAGE plpgsql
