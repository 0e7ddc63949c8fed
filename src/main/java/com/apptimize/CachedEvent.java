package com.apptimize;

/**
 * A path step kept in {@link EventCache}, shared by all views of the same class, kind and index.
 */
public class CachedEvent extends Component {
    CachedEvent(EventDefinition definition) {
        super(definition.type, definition.kind, definition.index);
    }
}
