-- Inserts a row of course_toc (course_toc).
CREATE OR REPLACE FUNCTION course_toc_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "course_contents_pk1" bigint DEFAULT NULL,
    "label" text DEFAULT NULL,
    "href" text DEFAULT NULL,
    "target_type" text DEFAULT NULL,
    "position" int DEFAULT NULL,
    "launch_ind" text DEFAULT NULL,
    "enabled_ind" text DEFAULT NULL,
    "entry_point_ind" text DEFAULT NULL,
    "allow_observer_ind" text DEFAULT NULL,
    "internal_handle" text DEFAULT NULL,
    "allow_guest_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_toc ("pk1", "crsmain_pk1", "course_contents_pk1", "label", "href", "target_type", "position", "launch_ind", "enabled_ind", "entry_point_ind", "allow_observer_ind", "internal_handle", "allow_guest_ind")
  VALUES (nextval('course_toc_seq'), course_toc_cr."crsmain_pk1", course_toc_cr."course_contents_pk1", course_toc_cr."label", course_toc_cr."href", course_toc_cr."target_type", course_toc_cr."position", course_toc_cr."launch_ind", course_toc_cr."enabled_ind", course_toc_cr."entry_point_ind", course_toc_cr."allow_observer_ind", course_toc_cr."internal_handle", course_toc_cr."allow_guest_ind")
  RETURNING course_toc.pk1 INTO course_toc_cr.pk1;
END;
$$ LANGUAGE plpgsql
