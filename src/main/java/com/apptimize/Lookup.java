package com.apptimize;

import java.util.Map;

public interface Lookup {

  public boolean isDefined(String key);

  public Object getValue(String key);

  public boolean hasKey(String key);

  public Map<String, Object> asMap();
}
