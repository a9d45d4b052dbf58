-- Inserts a row of channel (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION channel_cr(plugins_pk1 bigint, title varchar, channel_url varchar, data_url varchar, ext_ref varchar, description text, image_url varchar, update_frequency integer, update_date timestamp, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO channel (pk1, plugins_pk1, title, channel_url, data_url, ext_ref, description, image_url, update_frequency, update_date)
  VALUES (nextval('channel_seq'), channel_cr.plugins_pk1, channel_cr.title, channel_cr.channel_url, channel_cr.data_url, channel_cr.ext_ref, channel_cr.description, channel_cr.image_url, channel_cr.update_frequency, channel_cr.update_date)
  RETURNING channel.pk1 INTO channel_cr.pk1;
END;
$$ LANGUAGE plpgsql
