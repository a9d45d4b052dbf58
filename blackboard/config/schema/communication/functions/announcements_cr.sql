-- Inserts a row of announcements (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION announcements_cr(users_pk1 bigint, crsmain_pk1 bigint, subject varchar, start_date timestamp, end_date timestamp, permanent_ind varchar, announcement text, text_format_type varchar, order_num bigint, subject_color varchar, announcement_type varchar, announcement_priority varchar, audience varchar, show_on_login varchar, show_on_courses varchar, push_notify varchar, last_sms_date timestamp, last_t2v_date timestamp, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO announcements (pk1, dtcreated, dtmodified, users_pk1, crsmain_pk1, subject, start_date, end_date, permanent_ind, announcement, text_format_type, order_num, subject_color, announcement_type, announcement_priority, audience, show_on_login, show_on_courses, push_notify, last_sms_date, last_t2v_date)
  VALUES (nextval('announcements_seq'), clock_timestamp(), clock_timestamp(), announcements_cr.users_pk1, announcements_cr.crsmain_pk1, announcements_cr.subject, announcements_cr.start_date, announcements_cr.end_date, announcements_cr.permanent_ind, announcements_cr.announcement, announcements_cr.text_format_type, announcements_cr.order_num, announcements_cr.subject_color, announcements_cr.announcement_type, announcements_cr.announcement_priority, announcements_cr.audience, announcements_cr.show_on_login, announcements_cr.show_on_courses, announcements_cr.push_notify, announcements_cr.last_sms_date, announcements_cr.last_t2v_date)
  RETURNING announcements.pk1 INTO announcements_cr.pk1;
END;
$$ LANGUAGE plpgsql
