CREATE OR REPLACE TRIGGER gradebook_color_scheme_version BEFORE INSERT OR UPDATE ON gradebook_color_scheme
  FOR EACH ROW EXECUTE PROCEDURE gradebook_grade_version_tr()
