package blackboard.util;

import blackboard.data.ValidationException;
import blackboard.data.content.CourseLink;
import blackboard.data.content.CourseLinkController;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * A utility class for helping with course link database level operations.
 */
public class LinkUtil {

   /**
    * Creates a new course link through {@link CourseLinkTransaction}.
    *
    * @param linkUtil
    *           The {@link CourseLinkController} object to create the course link from.
    * @return The resulted {@link CourseLink}
    * @throws Exception
    *            If the transaction failed.
    */
   public static CourseLink createCourseLink(CourseLinkController linkUtil) throws Exception {

      CourseLinkTransaction txn = new CourseLinkTransaction(linkUtil, CourseLinkTransaction.CREATE);
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      // The course link is read only after performTransaction returns, because run stores it in
      // _result during the transaction.
      connMgr.performTransaction(txn);
      CourseLink courseLink = (CourseLink)txn.getResult();
      return courseLink;
   }

   /**
    * Deletes a course link through {@link CourseLinkTransaction}.
    *
    * @param linkUtil
    *           The {@link CourseLinkController} object to delete the course link with.
    * @throws Exception
    *            If the transaction failed.
    */
   public static void deleteCourseLink(CourseLinkController linkUtil) throws Exception {

      // A delete leaves _result unset, so nothing is returned to the caller.
      CourseLinkTransaction txn = new CourseLinkTransaction(linkUtil, CourseLinkTransaction.DELETE);
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      connMgr.performTransaction(txn);
   }

   /**
    * A {@link DatabaseTransaction} for persisting or deleting a course link.
    */
   private static class CourseLinkTransaction extends DatabaseTransaction {

      private final CourseLinkController _linkUtil; // The course link controller.

      /**
       * Actions are compared by value in run; any value other than these two makes run do nothing.
       */
      public static int DELETE = 0;
      public static int CREATE = 1;

      private final int _action;

      /**
       * Create a new {@link CourseLinkTransaction} with the given {@link CourseLinkController}.
       *
       * @param linkUtil
       *           The {@link CourseLinkController} to use for the course link operation.
       * @param action
       *           {@link #CREATE} or {@link #DELETE}.
       */
      public CourseLinkTransaction(CourseLinkController linkUtil, int action) {

         // The same transaction name is used for both create and delete.
         super("CreateCourseLinkTransaction");
         _linkUtil = linkUtil;
         _action = action;
      }

      @Override
      public void run(Connection con) throws PersistenceException, ValidationException {

         if (_action == CREATE) {
            _result = _linkUtil.persistCourseLink(con);
         }
         else if (_action == DELETE) {
            _linkUtil.deleteCourseLink(con);
         }
      }

   }
}
