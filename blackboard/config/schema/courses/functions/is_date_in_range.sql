-- 'Y' when p_now lies within p_start_date and p_end_date; a missing date leaves that side open.
CREATE OR REPLACE FUNCTION is_date_in_range(p_start_date timestamp, p_end_date timestamp, p_now timestamp) RETURNS char AS $$
BEGIN
  IF (p_start_date IS NOT NULL AND p_start_date > p_now) OR (p_end_date IS NOT NULL AND p_end_date < p_now) THEN
    RETURN 'N';
  END IF;
  RETURN 'Y';
END;
$$ LANGUAGE plpgsql
