-- Database specific utility queries (blackboard.db.DbUtil).

-- @name getDate
SELECT CURRENT_TIMESTAMP AS $dateColName
