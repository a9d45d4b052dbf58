package blackboard.persist.gradebook.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Sets the weight of each scorable, non-calculated item of one category of a course (parameters:
 * weight, course id, category id).
 */
class UpdateCategoryWeightQuery
{
  Statement prepareStatement(Connection con) throws SQLException
  {
    // Items that are not scorable are not touched here, so after the clear query they stay at 0.
    return con.prepareStatement("update gradebook_main set weight = ? where crsmain_pk1 = ? and gradebook_type_pk1 = ?"
                                + " and calculated_ind = 'N' and scorable_ind = 'Y'");
  }
}
