-- Inserts a row of course_application (course_application).
CREATE OR REPLACE FUNCTION course_application_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "application" text DEFAULT NULL,
    "label" text DEFAULT NULL,
    "allow_observer_ind" text DEFAULT NULL,
    "allow_guest_ind" text DEFAULT NULL,
    "enable_ind" text DEFAULT NULL,
    "visible_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_application ("pk1", "crsmain_pk1", "application", "label", "allow_observer_ind", "allow_guest_ind", "enable_ind", "visible_ind")
  VALUES (nextval('course_application_seq'), course_application_cr."crsmain_pk1", course_application_cr."application", course_application_cr."label", course_application_cr."allow_observer_ind", course_application_cr."allow_guest_ind", course_application_cr."enable_ind", course_application_cr."visible_ind")
  RETURNING course_application.pk1 INTO course_application_cr.pk1;
END;
$$ LANGUAGE plpgsql
