/*
 * A fixed-size list of values addressed by index. An out-of-range index is logged instead of
 * thrown: get returns null and put drops the value. put returns this so calls can be chained.
 */
package cc.brivetro.julia.utils;

import cc.brivetro.julia.U;

/** Values with index.
 */
public class ArrayValues {
  static final String _CLS_ = "julia.utils.ArrayValues";

  public ArrayValues(int count) {
    array = new Object[count];
  }
  
  /**
   * Its length is fixed by the constructor count.
   */
  Object[] array;
  
  public Object get(int index) {
    if (index < 0 || index >= array.length) {
      U.log(_CLS_ + ".get: index out of range.");
      return null;
    }

    return array[index];
  }

  public ArrayValues put(int index, Object value) {
    if (index < 0 || index >= array.length) {
      U.log(_CLS_ + ".put: index out of range.");
    } else {
      array[index] = value;
    }
    return this;
  }

}
