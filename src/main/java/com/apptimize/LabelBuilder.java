/*
 * Builds a LabelPayload from one label string; setLabel chains through self(), and build hands
 * this builder to LabelPayload, which reads the label via the static getLabel.
 */
package com.apptimize;

public abstract class LabelBuilder<T extends LabelBuilder<T>> extends PayloadBuilder<T, LabelPayload> {
    private String label;

    public LabelBuilder(PayloadType type) {
        super(type);
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    @Override
    public LabelPayload build() {
        return new LabelPayload(this);
    }

    static String getLabel(LabelBuilder builder) {
        return builder.label;
    }
}
