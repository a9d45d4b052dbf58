-- Every insert or update of a grade takes the next grade book version, so the highest version
-- is the version of the whole book and a reader can keep only grades changed after it.
CREATE SEQUENCE IF NOT EXISTS gradebook_version_seq
/
CREATE OR REPLACE FUNCTION gradebook_grade_version_tr() RETURNS trigger AS $$
BEGIN
  NEW.version := nextval('gradebook_version_seq');
  RETURN NEW;
END;
$$ LANGUAGE plpgsql
/
DROP TRIGGER IF EXISTS gradebook_grade_version ON gradebook_grade
/
CREATE TRIGGER gradebook_grade_version BEFORE INSERT OR UPDATE ON gradebook_grade
  FOR EACH ROW EXECUTE PROCEDURE gradebook_grade_version_tr()
/
