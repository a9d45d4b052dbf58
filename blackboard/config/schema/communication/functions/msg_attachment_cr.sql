-- Inserts a row of msg_attachment (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION msg_attachment_cr(msgmain_pk1 bigint, attachment varchar, m_size bigint, link_name varchar, msg_has_embeds varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO msg_attachment (pk1, dtcreated, msgmain_pk1, attachment, m_size, link_name, msg_has_embeds)
  VALUES (nextval('msg_attachment_seq'), clock_timestamp(), msg_attachment_cr.msgmain_pk1, msg_attachment_cr.attachment, msg_attachment_cr.m_size, msg_attachment_cr.link_name, msg_attachment_cr.msg_has_embeds)
  RETURNING msg_attachment.pk1 INTO msg_attachment_cr.pk1;
END;
$$ LANGUAGE plpgsql
