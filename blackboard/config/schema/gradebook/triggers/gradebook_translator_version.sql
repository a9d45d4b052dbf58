CREATE OR REPLACE TRIGGER gradebook_translator_version BEFORE INSERT OR UPDATE ON gradebook_translator
  FOR EACH ROW EXECUTE PROCEDURE gradebook_grade_version_tr()
