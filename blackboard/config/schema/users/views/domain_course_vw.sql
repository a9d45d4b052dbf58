-- The courses collected into each administrative domain.
CREATE OR REPLACE VIEW domain_course_vw AS
SELECT c.domain_pk1, c.course_main_pk1 FROM domain_course_coll c
