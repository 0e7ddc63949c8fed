/*
 * A HashMap that starts with exactly one entry, name to value, and also keeps the manager, name
 * and value as fields.
 */
package com.apptimize;

import java.util.HashMap;

class SingleEntryMap extends HashMap<String, Object> {

  final ExperimentManager manager;
  final String name;
  final Object obj;

  SingleEntryMap(ExperimentManager manager, String name, Object value) {
    this.manager = manager;
    this.name = name;
    this.obj = value;
    put(name, value);
  }

}
