package chart2;

/**
 * Recording a float-typed range.
 */
public final class FloatRange {

  /**
   * Start of the range.
   */
  public float min;

  /**
   * End of the range.
   */
  public float max;

  /**
   * Construction
   *
   * @param min the start of the range.
   * @param max the end of the range.
   */
  public FloatRange(float min, float max) {
    this.min = min;
    this.max = max;
  }

  /**
   * Judging if the point value is in the range.
   * The start is exclusive, and the end is inclusive.
   *
   * @param point the value being questioned.
   * @return if the range contains the point,return true.
   */
  public boolean contains(float point) {
    // The range is (min, max]: for (0, 1], 0 is outside and 1 is inside. If min >= max, no point
    // is contained.
    return point > min && point <= max;
  }
}
