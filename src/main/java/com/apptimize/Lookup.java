/*
 * Contract for looking up values by string key, plus a map of all properties.
 */
package com.apptimize;

import java.util.Map;

public interface Lookup {

  public boolean isDefined(String key);

  public Object get(String key);

  public boolean containsKey(String key);

  public Map<String, Object> getProperties();
}
