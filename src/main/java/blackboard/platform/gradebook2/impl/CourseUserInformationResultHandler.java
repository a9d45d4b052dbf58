/*
 * Turns each row of the member-information queries into a CourseUserInformation, reading columns
 * by name, so every query using this handler must return all of them. Rows keep their result-set
 * order in the returned list. Last-modified time is the later of two nullable timestamps.
 * Availability needs both the membership flag and the user flag, and the child course id is filled
 * in only when the column is non-zero.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.gradebook2.CourseUserInformation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CourseUserInformationResultHandler implements ResultHandler
{
    @Override
    public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
        List<Object> lst = new ArrayList<Object>();
        while (rst.next())
        {
            CourseUserInformation courseUserInformation = new CourseUserInformation();

            courseUserInformation.setFirstName(rst.getString("firstname"));
            courseUserInformation.setLastName(rst.getString("lastname"));
            courseUserInformation.setMiddleName(rst.getString("middlename"));
            courseUserInformation.setSuffix(rst.getString("suffix"));
            courseUserInformation.setOtherName(rst.getString("othername"));
            courseUserInformation.setTitle(rst.getString("title"));
            courseUserInformation.setUserName(rst.getString("user_id"));
            courseUserInformation.setStudentId(rst.getString("student_id"));

            courseUserInformation.setLastAccessDate(rst.getTimestamp("last_access_date"));

            /*
             * Latest modification date of the course member (course_users) and user (users) records,
             * or the epoch if neither is set.
             */

            Date maxDate = new Date(0);
            Date memberModifiedDate = rst.getTimestamp("memberdtmodified");
            // wasNull refers to the column read just before it, so it must follow each
            // getTimestamp directly. A NULL timestamp is then skipped, and maxDate is never
            // compared against it.
            if (!rst.wasNull() && memberModifiedDate.after(maxDate))
            {
                maxDate = memberModifiedDate;
            }

            Date userModifiedDate = rst.getTimestamp("userdtmodified");
            if (!rst.wasNull() && userModifiedDate.after(maxDate))
            {
                maxDate = userModifiedDate;
            }

            courseUserInformation.setLastModifyTime(maxDate);
            // Available only when both the membership flag and the user flag are 'Y'; either one
            // being 'N' makes the member unavailable.
            courseUserInformation.setAvailable(rst.getString("available_ind").equals("Y") && rst.getString("u_available_ind").equals("Y"));

            // The row's pk1 becomes the member id, typed with CourseUserInformation.DATA_TYPE.
            Id studentId = Id.generateId(CourseUserInformation.DATA_TYPE, rst.getLong("pk1"));
            courseUserInformation.setId(studentId);

            courseUserInformation.setUserId(Id.generateId(User.DATA_TYPE, rst.getLong("users_pk1")));
            courseUserInformation.setCourseRoleName(rst.getString("course_rolesname"));
            courseUserInformation.setOrgRoleName(rst.getString("org_rolesname"));
            courseUserInformation.setCourseRoleIdentifier(rst.getString("memberrole"));

            courseUserInformation.setCourseId(Id.generateId(Course.DATA_TYPE, rst.getLong("crsmain_pk1")));

            // getLong returns 0 for SQL NULL, so 0 is treated as no child course and the child
            // course id stays unset.
            long childCourseId = rst.getLong("child_crsmain_pk1");
            if(childCourseId != 0){
                courseUserInformation.setChildCourseId(Id.generateId(Course.DATA_TYPE, childCourseId));
            }
            
            // Limited-grader status is true only for the exact value 'Y'.
            courseUserInformation.setLimitedGrader(rst.getString("limited_grader_ind").equals("Y"));

            lst.add(courseUserInformation);
        }

        return lst;
    }

}
