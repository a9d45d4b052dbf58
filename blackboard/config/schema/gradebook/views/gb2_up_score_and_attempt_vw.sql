-- The unposted grade view of the chosen-students book: the rows of gb2_score_and_attempt_vw, whose pending
-- (unposted) manual score and grade and the counted attempt's ready-to-post flag the book applies when it computes
-- grades ready to post.
CREATE OR REPLACE VIEW gb2_up_score_and_attempt_vw AS
SELECT v.* FROM gb2_score_and_attempt_vw v
