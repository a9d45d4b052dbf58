CREATE OR REPLACE TRIGGER course_main_gradebook AFTER INSERT ON course_main
  FOR EACH ROW EXECUTE PROCEDURE course_main_gradebook_tr()
