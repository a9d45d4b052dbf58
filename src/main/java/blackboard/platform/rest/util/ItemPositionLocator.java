package blackboard.platform.rest.util;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.util.StringUtil;

/**
 * Class for converting a user-specified item position, either
 * beforeId (item comes before the specified ID) or afterId (item comes
 * after the specified ID), or the keywords start/end, to an actual numerical position.
 * <p>
 * A before and after Id may not both be specified, but it is legal for one or both be omitted.
 */
public final class ItemPositionLocator {

  /**
   * Turns start and end, in any case and ignoring surrounding spaces, into sentinel Ids so they
   * pass isValidId.
   */
  private static final IdTORest.IdKeywordTranslator KEYWORD_ID_TRANSLATOR =
    new IdTORest.IdKeywordTranslator() {
      @Override
      public Id translatedKeywordToId(String keyword) {
        return KeywordId.getInstance(keyword);
      }
    };

  private Integer _position; // result
  private Integer _startPosition = 0; // lower bound for computed positions
  private final IdTORest _beforeId;
  private final IdTORest _afterId;

  private final Loader _locator;


  /**
   * Interface for a class that loads the position of an item.
   */
  public interface Loader {
    /**
     * Returns the position of the item within its group
     * @return position.
     * @throws KeyNotFoundException if no item is found.
     */
    int getPosition(IdTORest id) throws KeyNotFoundException;
  }


  /**
   * Creates a new <code>ItemPositionLocator</code>.
   *
   * @param beforeId the item before which this item is placed or <code>null</code> if not specified.  Ignored if not valid.
   * @param afterId the item after which the item is placed or <code>null</code> if not specified.  Ignored if not valid.
   * @param locator the loader. Must not be <code>null</code>.
   */
  public ItemPositionLocator(IdTORest beforeId, IdTORest afterId, Loader locator) {
    if (locator == null) {
      throw new IllegalArgumentException("locator must be specified");
    }
    _locator = locator;
    // Input that is neither a valid id nor start/end is quietly set to null instead of failing.
    _beforeId = isValidId(beforeId) ? beforeId : null;
    _afterId = isValidId(afterId) ? afterId : null;
    if (_beforeId != null && _afterId != null) {
      throw new IllegalArgumentException("Only one of beforeId and afterId may be set");
    }
  }

  /**
   * An optional start position. Default is 0.
   * @param startPosition
   */
  public void setStartPosition(Integer startPosition) {
    _startPosition = startPosition;
  }

  /**
   * Gets the new position to use.  The result is computed once and cached.
   *
   * @param currentPosition the position of the item to be moved.
   * @return the new position of the item, or -1 if neither before nor after is set.
   * @exception IllegalArgumentException if the <code>beforeId</code>
   * or <code>afterId</code> is not valid.
   */
  public int getNewPosition(int currentPosition) {
    // Cached after the first call, so a later call with a different currentPosition returns the
    // first result.
    if(_position == null) {
      // -1 if no before or after is set
      if (_beforeId == null && _afterId == null) {
        _position = -1;
      } else if (_beforeId != null) {
        _position = toPosition(_beforeId, currentPosition, false);
      } else {
        _position = toPosition(_afterId, currentPosition, true);
      }
    }
    return _position.intValue();
  }

  private int toPosition(IdTORest id, int currentPosition, boolean after) {

      int position = -1; // no changes
      if(id != null) {
        if(IdTORest.isValid(id)) {
          try {
            position = _locator.getPosition(id);
          } catch (KeyNotFoundException e) {
            throw new IllegalArgumentException("Invalid Id specification: " + id.toString(), e);
          }
          // Moving after an item that sits above the current one needs +1; an item below already
          // shifted up when the moved item left. Example: moving from 5 to after the item at 2
          // gives 3. END (MAX_VALUE) is never incremented.
          if (after && position < Integer.MAX_VALUE && position < currentPosition) {
            position++;
          }
          // Moving before an item below the current one needs -1 for the same reason. Example:
          // moving from 2 to before the item at 5 gives 4.
          if (!after && position > 0 && position > currentPosition) {
            position--;
          }
          // Clamps to the lower bound; a null start position set by the caller would throw here
          // when unboxed.
          if(position < _startPosition) {
            position = _startPosition;
          }
        } else {
          // Not an id: may be the start/end keyword
          Id keyword = id.getId(DataType.NULL_DATA_TYPE, KEYWORD_ID_TRANSLATOR);
          // Identity comparison works because getInstance only ever returns these two singletons;
          // KeywordId.equals throws.
          if(keyword == KeywordId.START_ID) {
            position = _startPosition;
          } else if(keyword == KeywordId.END_ID) {
            // MAX_VALUE stands for the end, leaving the loader side to clamp it to the real last
            // slot.
            position = Integer.MAX_VALUE;
          } else if (!StringUtil.isEmpty(id.toString())) {
            throw new IllegalArgumentException("Invalid position specification: " + id.toString());
          }
        }
      }
    return position;
  }

  // Must hold a valid ID or one of (start/end)
  private boolean isValidId(IdTORest id) {
    return id != null && (
        IdTORest.isValid(id) || id.getId(DataType.NULL_DATA_TYPE, KEYWORD_ID_TRANSLATOR) != null
    );
  }


  /**
   * This is used to allow beginning and end
   * position to be an option
   */
  private static final class KeywordId extends Id {

    /**
     * Any Id method here other than the external-string and toString methods throws, so these
     * sentinels must never reach persistence code.
     */
    static final String START = "start";
    static final String END = "end";
    static final Id START_ID = new KeywordId(START);
    static final Id END_ID = new KeywordId(END);

    final String _keyword;

    static Id getInstance(String keyword) {
      Id result = null;
      if(StringUtil.notEmpty(keyword)) {
        keyword = keyword.trim();
        if(START.equalsIgnoreCase(keyword))
          result = START_ID;
        else if(END.equalsIgnoreCase(keyword))
          result = END_ID;
      }
      return result;
    }

    KeywordId(String keyword) {
      super(DataType.NULL_DATA_TYPE);
      _keyword = keyword;
    }

    @Override
    public void setContainer() {
      throw new RuntimeException("not implemented");
    }

    @Override
    public boolean isSet() {
      throw new RuntimeException("not implemented");
    }

    @Override
    public boolean equals(Object obj) {
      throw new RuntimeException("not implemented");
    }

    @Override
    public int compareTo(Id obj) throws ClassCastException {
      throw new RuntimeException("not implemented");
    }

    @Override
    public int hashCode() {
      throw new RuntimeException("not implemented");
    }

    @Override
    public String toExternalString() {
      return _keyword;
    }

    @Override
    public String toString() {
      return toExternalString();
    }

  }
}
