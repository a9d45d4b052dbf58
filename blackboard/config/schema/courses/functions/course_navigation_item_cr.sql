-- Inserts a row of course_navigation_item.
CREATE OR REPLACE FUNCTION course_navigation_item_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "internal_handle" text DEFAULT NULL,
    "enabled_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_navigation_item ("pk1", "crsmain_pk1", "internal_handle", "enabled_ind")
  VALUES (nextval('course_navigation_item_seq'), course_navigation_item_cr."crsmain_pk1", course_navigation_item_cr."internal_handle", course_navigation_item_cr."enabled_ind")
  RETURNING course_navigation_item.pk1 INTO course_navigation_item_cr.pk1;
END;
$$ LANGUAGE plpgsql
