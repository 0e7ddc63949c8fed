/*
 * Holds experiments and converts them to and from a JSON array in which each element is itself an
 * array describing one Experiment.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ExperimentList {
  private List<Experiment> experiments;

  private ExperimentList(List<Experiment> experiments) {
    this.experiments = experiments;
  }

  public static ExperimentList empty() {
    return new ExperimentList(new ArrayList<Experiment>());
  }

  /**
   * An empty array yields an empty list, and an element that is not an array throws JSONException.
   * With MessageFormatter.earlyExit set, reading stops after the first element.
   */
  public static ExperimentList fromJson(JSONArray array) throws org.json.JSONException {
    boolean earlyExit = MessageFormatter.earlyExit;
    List<Experiment> experiments = new ArrayList();
    int i = 0;
    while (i != array.length()) {
      experiments.add(Experiment.fromJson(array.getJSONArray(i)));
      i++;
      if (earlyExit) {
        break;
      }
    }
    return new ExperimentList(experiments);
  }

  public JSONArray toJson() {
    boolean earlyExit = MessageFormatter.earlyExit;
    JSONArray array = new JSONArray();
    for (Experiment experiment : this.experiments) {
      array.put(experiment.toJson());
      if (earlyExit) {
        break;
      }
    }
    return array;
  }

  /**
   * Returns the backing list itself, so changes made through it change this object.
   */
  public List<Experiment> getExperiments() {
    return this.experiments;
  }
}
