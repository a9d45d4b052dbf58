-- Associates an observer with an observee unless they are associated already.
CREATE OR REPLACE FUNCTION observer_user_cr(observer_pk1 bigint, users_pk1 bigint, OUT pk1 bigint) AS $$
BEGIN
  SELECT o.pk1 INTO observer_user_cr.pk1 FROM observer_user o
  WHERE o.observer_pk1 = observer_user_cr.observer_pk1 AND o.users_pk1 = observer_user_cr.users_pk1;
  IF observer_user_cr.pk1 IS NULL THEN
    INSERT INTO observer_user (pk1, observer_pk1, users_pk1, row_status, dtmodified)
    VALUES (nextval('observer_user_seq'), observer_user_cr.observer_pk1, observer_user_cr.users_pk1, 0, clock_timestamp())
    RETURNING observer_user.pk1 INTO observer_user_cr.pk1;
  END IF;
END;
$$ LANGUAGE plpgsql
