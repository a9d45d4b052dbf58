/*
 * Reads rows from the feed until getNextRow returns null. For each row, execute loads the existing
 * target or builds a new one, applies the row, checks required fields and persists it through the
 * helper. Each outcome goes into one list of Results by kind. Errors raised by the feed through
 * BatchControl land in the same error list.
 */
package blackboard.platform.batch;

import blackboard.platform.batch.feed.BatchFeed;
import blackboard.platform.batch.feed.DataRow;
import blackboard.platform.batch.helper.EntityHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a batch feed: each row is applied to the existing object (or a new one), checked and saved
 * through the feed's entity helper. A refused row is recorded as an error and the run goes on.
 */
public class BatchOperation implements BatchControl
{
  private final BatchOptions _options;
  /**
   * Results are never cleared, so they accumulate over every execute call on this operation.
   */
  private final Results _results = new Results();

  public BatchOperation(BatchOptions options)
  {
    _options = options;
  }

  @Override
  public BatchOptions getOptions()
  {
    return _options;
  }

  @Override
  public void addError(BatchError error)
  {
    _results._errors.add(error);
  }

  public Results getResults()
  {
    return _results;
  }

  /** Processes every row of the feed. */
  public void execute(BatchFeed feed) throws BatchException
  {
    EntityHelper helper = feed.getHelper();
    Object extras = _options.getExtraInfo();
    for (DataRow row = feed.getNextRow(); row != null; row = feed.getNextRow())
    {
      // Read after getNextRow, so it is the number of the row just read.
      int lineNumber = feed.getCurrentLineNumber();
      // The copy is taken before the helper or applyRow sees the row, so an error keeps the cells
      // as they were read.
      String[] values = row.getValues().clone();
      try
      {
        // exists decides between an update and an insert; exists and load both receive the same
        // values and extras.
        Object target = helper.exists(row.getValues(), extras) ? helper.load(row.getValues(), extras)
                                                                : feed.buildNewTargetInstance();
        feed.applyRow(row, target);
        feed.validateRequiredFields(target);
        BatchSuccess outcome = helper.persist(target, extras);
        // A null outcome counts the row nowhere: not as a success, a warning or an error.
        if (outcome == null)
        {
          continue;
        }
        outcome.set_lineNumber(lineNumber);
        // The error flag is tested before the type, so a BatchWarning flagged as an error counts
        // only as an error.
        if (outcome.isActuallyAnError())
        {
          addError(new BatchError(lineNumber, outcome.get_message(), values, BatchError.ErrorType.Processing));
        }
        else if (outcome instanceof BatchWarning)
        {
          _results._warnings.add((BatchWarning) outcome);
        }
        else
        {
          _results._successes.add(outcome);
        }
      }
      catch (Exception e)
      {
        // Any exception from loading, applying, validating or persisting records an error and the
        // loop goes on. A null message becomes the text "null". Exceptions from getHelper or
        // getNextRow are outside the try and end the run.
        addError(new BatchError(lineNumber, String.valueOf(e.getMessage()), values, BatchError.ErrorType.Processing));
      }
    }
  }

  /** The outcomes of a run, by kind. */
  public static class Results
  {
    /**
     * The getters return these lists themselves, not copies.
     */
    private final List<BatchSuccess> _successes = new ArrayList<BatchSuccess>();
    private final List<BatchWarning> _warnings = new ArrayList<BatchWarning>();
    private final List<BatchError> _errors = new ArrayList<BatchError>();

    public List<BatchSuccess> getSuccesses()
    {
      return _successes;
    }

    public List<BatchWarning> getWarnings()
    {
      return _warnings;
    }

    public List<BatchError> getErrors()
    {
      return _errors;
    }
  }
}
