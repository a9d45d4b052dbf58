CREATE OR REPLACE TRIGGER gradebook_main_version BEFORE INSERT OR UPDATE ON gradebook_main
  FOR EACH ROW EXECUTE PROCEDURE gradebook_grade_version_tr()
