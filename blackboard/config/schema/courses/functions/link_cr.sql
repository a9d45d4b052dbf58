-- Inserts a row of link (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION link_cr(
    "title" varchar DEFAULT NULL,
    "available_ind" varchar DEFAULT NULL,
    "announcements_pk1" bigint DEFAULT NULL,
    "course_toc_pk1" bigint DEFAULT NULL,
    "course_contents_pk1" bigint DEFAULT NULL,
    "link_source_table" varchar DEFAULT NULL,
    "link_source_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO link ("pk1", "title", "available_ind", "announcements_pk1", "course_toc_pk1", "course_contents_pk1", "link_source_table", "link_source_pk1")
  VALUES (nextval('link_seq'), link_cr."title", link_cr."available_ind", link_cr."announcements_pk1", link_cr."course_toc_pk1", link_cr."course_contents_pk1", link_cr."link_source_table", link_cr."link_source_pk1")
  RETURNING link.pk1 INTO link_cr.pk1;
END;
$$ LANGUAGE plpgsql
