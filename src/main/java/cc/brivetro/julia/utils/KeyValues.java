/*
 * A map whose get falls back to a set of defaults copied at construction when a key has no value
 * of its own.
 */
package cc.brivetro.julia.utils;

import java.util.HashMap;

/**
 * Values with key.
 * @param <KEY> key type
 */
public class KeyValues<KEY> {
  HashMap<KEY, Object> map = new HashMap<KEY, Object>();
  HashMap<KEY, Object> defaults;
    
  public KeyValues( HashMap<KEY, Object> defaults) {
    // The clone is shallow: later changes to the caller's map are not seen, but the values
    // themselves are shared.
    this.defaults = (HashMap<KEY, Object>)defaults.clone();
  }

  public KeyValues<KEY> put(KEY key, Object value) {
    map.put(key, value);
    return this;
  }
  
  public Object get(KEY key) {

    Object value = map.get(key);
    // A key stored with a null value also falls through to its default.
    if (value == null) {
      value = defaults.get(key);
    }
    
    return value;
  }
  
}
