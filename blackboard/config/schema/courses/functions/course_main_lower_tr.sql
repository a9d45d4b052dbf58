-- Keeps course_main.lower_course_id, the lower-case copy of course_id that course id lookups match, in step with course_id.
CREATE OR REPLACE FUNCTION course_main_lower_tr() RETURNS trigger AS $$
BEGIN
  NEW.lower_course_id := lower(NEW.course_id);
  RETURN NEW;
END;
$$ LANGUAGE plpgsql
