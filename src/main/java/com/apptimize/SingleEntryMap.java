/*
 * HashMap that starts with one entry, name to value, and keeps that pair and a manager as final
 * fields.
 */
package com.apptimize;

import java.util.HashMap;

@SuppressWarnings("serial")
class SingleEntryMap extends HashMap<String, Object> {

  final ExperimentManager2 manager;
  final String          name;
  final Object          value;

  SingleEntryMap(ExperimentManager2 manager, String name, Object value) {
    super();
    this.manager = manager;
    this.name = name;
    this.value = value;
    put(this.name, this.value);
  }

}
