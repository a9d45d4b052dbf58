CREATE OR REPLACE VIEW group_attempt_files_vw AS
SELECT gaf.pk1, gaf.group_attempt_pk1, gaf.files_pk1, gaf.file_type, f.file_name, f.link_name, f.file_size,
       f.dtmodified, f.file_action, f.bb_uuid
  FROM group_attempt_files gaf JOIN files f ON f.pk1 = gaf.files_pk1
