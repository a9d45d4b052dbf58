-- Gives a new course its default grade center data (pop_gradebook_stuff), as a recycled grade center gets it again.
CREATE OR REPLACE FUNCTION course_main_gradebook_tr() RETURNS trigger AS $$
BEGIN
  PERFORM pop_gradebook_stuff(NEW.pk1);
  RETURN NEW;
END;
$$ LANGUAGE plpgsql
