-- Deletes a row of course_theme by its key.
CREATE OR REPLACE FUNCTION course_theme_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_theme t WHERE t.pk1 = course_theme_rm.p1;
END;
$$ LANGUAGE plpgsql
