-- Gives a new user the portal viewer row (type U) that the portal's tab views and module settings
-- are kept under.
CREATE OR REPLACE FUNCTION portal_viewer_tr() RETURNS trigger AS $$
BEGIN
  INSERT INTO portal_viewer (pk1, users_pk1, portal_viewer_type)
  VALUES (nextval('portal_viewer_seq'), NEW.pk1, 'U');
  RETURN NULL;
END;
$$ LANGUAGE plpgsql
