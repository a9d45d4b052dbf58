-- One row per file shared in a group's file exchange (a files row linked to the group by group_uploads); its
-- upload date is the time the upload row was written when none was set.
CREATE OR REPLACE VIEW group_file_vw AS
SELECT f.pk1, gu.course_users_pk1, gu.groups_pk1, COALESCE(gu.upload_date, gu.dtmodified) AS upload_date,
       f.file_size, f.file_name, f.link_name
  FROM group_uploads gu
  JOIN files f ON f.pk1 = gu.files_pk1
