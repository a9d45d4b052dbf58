CREATE OR REPLACE TRIGGER gradebook_formula_version BEFORE INSERT OR UPDATE ON gradebook_formula
  FOR EACH ROW EXECUTE PROCEDURE gradebook_grade_version_tr()
