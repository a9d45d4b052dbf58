CREATE OR REPLACE TRIGGER gradebook_grade_version BEFORE INSERT OR UPDATE ON gradebook_grade
  FOR EACH ROW EXECUTE PROCEDURE gradebook_grade_version_tr()
