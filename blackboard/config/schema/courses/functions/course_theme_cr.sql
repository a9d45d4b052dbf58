-- Inserts a row of course_theme (course_theme).
CREATE OR REPLACE FUNCTION course_theme_cr(
    "name_key" text DEFAULT NULL,
    "css_path" text DEFAULT NULL,
    "category_key" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_theme ("pk1", "name_key", "css_path", "category_key")
  VALUES (nextval('course_theme_seq'), course_theme_cr."name_key", course_theme_cr."css_path", course_theme_cr."category_key")
  RETURNING course_theme.pk1 INTO course_theme_cr.pk1;
END;
$$ LANGUAGE plpgsql
