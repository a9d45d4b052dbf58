-- Keeps course_main.lower_course_id, the lower-case copy of course_id that course id lookups match, in step with course_id.
-- An update gives the settings a new Course leaves unset (null) the defaults course_main_cr gives them on insert.
CREATE OR REPLACE FUNCTION course_main_lower_tr() RETURNS trigger AS $$
BEGIN
  NEW.lower_course_id := lower(NEW.course_id);
  NEW.enroll_option := COALESCE(NEW.enroll_option, 'I');
  NEW.duration := COALESCE(NEW.duration, 'C');
  NEW.available_ind := COALESCE(NEW.available_ind, 'Y');
  RETURN NEW;
END;
$$ LANGUAGE plpgsql
