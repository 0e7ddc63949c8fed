package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The visual changes that apply at one node of the view tree. A root state holds every change with its path of
 * steps (see {@link Component#toString()}); {@link #forChild} keeps those that go through a child, and turns those
 * that end at the child into its records (changes applied at once) and bindings (changes run on an event).
 */
public class ViewState {

    /** One change: the path to its view, the event it waits for (null: none), the property and its new value. */
    public static class Change {
        final List<String> path;
        final String event;
        final String property;
        final Object value;

        public Change(List<String> path, String event, String property, Object value) {
            this.path = path;
            this.event = event;
            this.property = property;
            this.value = value;
        }
    }

    /** A change that has reached its view. */
    public static class Record {
        private final Runnable action;

        Record(Runnable action) {
            this.action = action;
        }

        public Runnable getAction() {
            return action;
        }

        @Override
        public String toString() {
            return String.valueOf(action);
        }
    }

    /** The keys of a state in an editor's message: hidden, as the rest of the view tree's keys are. */
    private static final String[] keys = {"", "", "", "", ""};

    private static final ViewState EMPTY = new ViewState(null, Collections.<Change>emptyList());

    private final Integer version;
    private final List<Change> changes;
    private final List<Record> records;
    private final List<Binding> bindings;

    public ViewState(Integer version, List<Change> changes) {
        this(version, changes, Collections.<Record>emptyList(), Collections.<Binding>emptyList());
    }

    private ViewState(Integer version, List<Change> changes, List<Record> records, List<Binding> bindings) {
        this.version = version;
        this.changes = changes;
        this.records = records;
        this.bindings = bindings;
    }

    /**
     * Reads the state of an editor's message: its version and its changes, each with its path of steps, its event
     * (none: applied at once), its property and that property's value, read from JSON by the known properties.
     */
    static ViewState fromJson(JSONObject message, WrapperConfig properties) throws JSONException, ConversionException {
        JSONObject json = message.getJSONObject(keys[0]);
        JSONArray items = json.getJSONArray(keys[1]);
        List<Change> changes = new ArrayList<Change>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray steps = item.getJSONArray(keys[2]);
            List<String> path = new ArrayList<String>();
            for (int j = 0; j < steps.length(); j++) {
                path.add(steps.getString(j));
            }
            String property = item.getString(ViewNode.strings[19]);
            changes.add(new Change(path, item.optString(keys[3], null), property,
                    properties.fromJson(property, item.get(ViewNode.strings[20]))));
        }
        return new ViewState(json.getInt(keys[4]), changes);
    }

    public static ViewState empty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return changes.isEmpty() && records.isEmpty() && bindings.isEmpty();
    }

    public List<Record> getRecords() {
        return records;
    }

    public List<Binding> getBindings() {
        return bindings;
    }

    public Integer getVersion() {
        return version;
    }

    public ViewState forChild(Component child, ViewContext context) {
        String step = child.toString();
        List<Change> rest = new ArrayList<Change>();
        List<Record> childRecords = new ArrayList<Record>();
        List<Binding> childBindings = new ArrayList<Binding>();
        for (Change change : changes) {
            if (change.path.isEmpty() || !change.path.get(0).equals(step)) {
                continue;
            }
            if (change.path.size() > 1) {
                rest.add(new Change(change.path.subList(1, change.path.size()), change.event, change.property,
                        change.value));
            } else if (change.event != null) {
                childBindings.add(new Binding(change.event, context.change(change.property, change.value)));
            } else {
                childRecords.add(new Record(context.change(change.property, change.value)));
            }
        }
        if (rest.isEmpty() && childRecords.isEmpty() && childBindings.isEmpty()) {
            return EMPTY;
        }
        return new ViewState(version, rest, childRecords, childBindings);
    }
}
