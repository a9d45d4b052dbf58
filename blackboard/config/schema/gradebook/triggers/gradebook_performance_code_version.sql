CREATE OR REPLACE TRIGGER gradebook_performance_code_version BEFORE INSERT OR UPDATE ON gradebook_performance_code
  FOR EACH ROW EXECUTE PROCEDURE gradebook_grade_version_tr()
