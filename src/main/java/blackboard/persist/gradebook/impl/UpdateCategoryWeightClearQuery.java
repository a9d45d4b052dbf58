package blackboard.persist.gradebook.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Clears the weight of every non-calculated item of a course (parameter 1: course id) before the
 * category weights are spread over the items again.
 */
class UpdateCategoryWeightClearQuery
{
  Statement prepareStatement(Connection con) throws SQLException
  {
    // Calculated items keep their weight. Run this before UpdateCategoryWeightQuery, because that
    // query sets only the items it matches.
    return con.prepareStatement("update gradebook_main set weight = 0 where crsmain_pk1 = ? and calculated_ind = 'N'");
  }
}
