-- Moves a column to new_position among the columns of its course, shifting the ones in between.
CREATE OR REPLACE FUNCTION reposition_gradebook_main(gradebook_main_pk1 bigint, new_position integer)
RETURNS void AS $$
DECLARE
  v_course bigint;
  v_old integer;
BEGIN
  SELECT m.crsmain_pk1, m.position INTO v_course, v_old FROM gradebook_main m WHERE m.pk1 = reposition_gradebook_main.gradebook_main_pk1;
  IF v_old IS NULL OR v_old = new_position THEN
    UPDATE gradebook_main SET position = new_position WHERE pk1 = reposition_gradebook_main.gradebook_main_pk1;
    RETURN;
  END IF;
  IF new_position < v_old THEN
    UPDATE gradebook_main SET position = position + 1
     WHERE crsmain_pk1 = v_course AND position >= new_position AND position < v_old;
  ELSE
    UPDATE gradebook_main SET position = position - 1
     WHERE crsmain_pk1 = v_course AND position > v_old AND position <= new_position;
  END IF;
  UPDATE gradebook_main SET position = new_position WHERE pk1 = reposition_gradebook_main.gradebook_main_pk1;
END;
$$ LANGUAGE plpgsql
