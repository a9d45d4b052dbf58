/*
 * Declares the accessors for a view of one evidence area: its portfolio, review, submission and
 * read counts, plus submission context, date and value. The area is typed Object, so callers must
 * cast it. Liveness, submitted value, submitted date and submission permission have getters only.
 */
package blackboard.platform.evidencearea.service;

public interface OutcomesEvidenceAreaView
  {
  public abstract Object getEvidenceArea();
  public abstract void setEvidenceArea(Object evidenceArea);
  public abstract boolean getIsLive();
  public abstract String getSubmittedValue();
  public abstract int getPortfolioCount();
  public abstract void setPortfolioCount(int portfolioCount);
  public abstract int getReviewCount();
  public abstract void setReviewCount(int reviewCount);
  
  public abstract int getSubmissionCount();
  public abstract void setSubmissionCount(int submissionCount);
  public abstract String getSubmissionContext();
  public abstract void setSubmissionContext(String submissionContext);
  public abstract String getSubmittedDate();
  public abstract int getReadCount();
  public abstract void setReadCount(int readCount);
  public abstract boolean isSubmissionAllowed();
  }
