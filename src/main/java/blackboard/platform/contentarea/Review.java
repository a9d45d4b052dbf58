package blackboard.platform.contentarea;

import blackboard.base.FormattedText;
import blackboard.data.Identifiable;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.Calendar;

/**
 * Represents a review. These are stored in a review
 * attempt. Only submissions can be reviewed.
 */
public interface Review extends Identifiable
{
  /**
   * Changes the read status.
   * @param isRead The new read status.
   */
  void setRead(boolean isRead);

  /**
   * Determines whether the user has read this review.
   * @return True if it is read.
   */
  boolean isRead();

  /**
   * The id of the submission.
   * @return The id.
   */
  Id getSubmissionId();

  /**
   * Changes the submission id.
   * @param id The new id.
   */
  void setSubmissionId(Id id);

  /**
   * The id of the user which wrote this review.
   * @return The id.
   */
  Id getReviewerId();

  /**
   * Changes the reviewer id.
   * @param id The new id.
   */
  void setReviewerId(Id id);
  
  /**
   * Get the user that performed this review.
   * @return The User who performed this review.
   */
  User getReviewer();

  /**
   * Sets the user that performed this review.
   * @param reviewer The User that performed this review.
   */
  void setReviewer(User reviewer);

  /**
   * Determines whether this review was written on their
   * own attempt.
   * @return True if the review is on their own attempt.
   */
  boolean isSelfReview();

  /**
   * Changes the self review boolean.
   * @param isSelfReview The self review boolean.
   */
  void setSelfReview(boolean isSelfReview);

  /**
   * Get the comment for this review.
   * @return FormattedText The comment.
   */
  FormattedText getComment();

  /**
   * Changes the comment for this review.
   * @param text The new comment.
   */
  void setComment(FormattedText text);

  /**
   * Determines if the review is visible to the user who takes
   * this quiz.
   * @return True if it is visible.
   */
  boolean isCommentVisible();

  /**
   * Changes the visibility of the comment.
   * @param visible The visibility.
   */
  void setCommentVisible(boolean visible);

  /**
   * A draft is a review that has not yet been saved.
   * It is being worked on by an instructor.
   *
   * A review that is published is in a complete state and
   * has been published and can be viewed by other users
   * including the current attempt owner. Only reviews that
   * are in a complete state can be published.
   *
   * This getter effectively checks if the status is
   * a published status.
   */
  boolean isPublished();

  /**
   * The time this record was created.
   * @return The created date.
   */
  Calendar getCreatedDate();

  /**
   * Changes the creation timestamp.
   * @param timestamp The time the record was created.
   */
  void setCreatedDate(Calendar timestamp);

  /**
   * The time this record was modified by the user who authored the record.
   * @return The modified date.
   */
  Calendar getModifiedDate();

  /**
   * Sets the time the record was modified by the user who authored the record.
   * @param timestamp The modified date.
   */
  void setModifiedDate(Calendar timestamp);
  
  /**
   * Set the status of the review.
   * @param status The status to set.
   */
  void setStatus(Status status);
  
  /**
   * Get the review status.
   * @return The review status.
   */
  Status getStatus();
  
  /**
   * The letters are stored in the database and map by position to DRAFT, COMPLETE, PUBLISHED;
   * reordering the constants or the letters changes which status saved rows load as.
   */
  @EnumValueMapping(values = { "D", "C", "P" })
  enum Status { 
    // Each constant's key is looked up in the "clp_response" bundle, which must hold all three
    // keys.
    DRAFT("review.status.draft"), 
    COMPLETE("review.status.complete"), 
    PUBLISHED("review.status.published");
    
    private String _labelKey;
    
    Status(String labelKey) {
      _labelKey = labelKey;
    }
    
    public String getLabel()
    {
      // The label is looked up on each call, so it follows the bundle's current locale rather than
      // being cached.
      return BundleManagerFactory.getInstance().getBundle("clp_response").getString(_labelKey);
    }
    
    // Returns the constant name, not the translated label; use getLabel for display text.
    public String getName() {
      return this.name();
    }
  }
}
