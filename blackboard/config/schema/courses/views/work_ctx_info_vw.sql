-- One work context per course: the course's own row, read by WorkContextInfoDbLoader (owner type 'calipercourse';
-- ctx_pk1_type holds the data type of the owner id, the course's).
CREATE OR REPLACE VIEW work_ctx_info_vw AS
SELECT cm.pk1 AS work_ctx_pk1, cm.pk1 AS ctx_pk1, CAST('calipercourse' AS varchar(255)) AS ctx_type,
       cm.course_name AS ctx_title, cm.course_desc AS ctx_description, cm.batch_uid AS ctx_batch_uid,
       CAST(NULL AS bigint) AS ctx_form_pk1, CAST(NULL AS varchar(255)) AS ctx_form_title,
       CAST('N' AS char(1)) AS ctx_public_ind, CAST('blackboard.data.course.Course' AS varchar(255)) AS ctx_pk1_type
  FROM course_main cm
