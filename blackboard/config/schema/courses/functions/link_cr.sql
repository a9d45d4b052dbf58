-- Inserts a row of link (link).
CREATE OR REPLACE FUNCTION link_cr(
    "title" text DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "announcements_pk1" bigint DEFAULT NULL,
    "course_toc_pk1" bigint DEFAULT NULL,
    "course_contents_pk1" bigint DEFAULT NULL,
    "link_source_table" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO link ("pk1", "title", "available_ind", "announcements_pk1", "course_toc_pk1", "course_contents_pk1", "link_source_table")
  VALUES (nextval('link_seq'), link_cr."title", link_cr."available_ind", link_cr."announcements_pk1", link_cr."course_toc_pk1", link_cr."course_contents_pk1", link_cr."link_source_table")
  RETURNING link.pk1 INTO link_cr.pk1;
END;
$$ LANGUAGE plpgsql
