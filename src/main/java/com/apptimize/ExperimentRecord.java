/*
 * A BaseRecord subclass that declares no members, giving experiment records a separate type.
 */
package com.apptimize;

public class ExperimentRecord extends BaseRecord {
}
