-- Inserts a row of calendar (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION calendar_cr(users_pk1 bigint, crsmain_pk1 bigint, event_type varchar, subject varchar, location varchar, message text, text_format_type varchar, start_date timestamp, end_date timestamp, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO calendar (pk1, dtmodified, users_pk1, crsmain_pk1, event_type, subject, location, message, text_format_type, start_date, end_date)
  VALUES (nextval('calendar_seq'), clock_timestamp(), calendar_cr.users_pk1, calendar_cr.crsmain_pk1, calendar_cr.event_type, calendar_cr.subject, calendar_cr.location, calendar_cr.message, calendar_cr.text_format_type, calendar_cr.start_date, calendar_cr.end_date)
  RETURNING calendar.pk1 INTO calendar_cr.pk1;
END;
$$ LANGUAGE plpgsql
