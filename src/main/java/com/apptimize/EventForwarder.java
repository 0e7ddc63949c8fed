/*
 * Visitor that, while its flag is set, sends each visited ExperimentConfig's JSON form to a
 * receiver; JSON failures are logged as warnings.
 */
package com.apptimize;

class EventForwarder extends Visitor {
    public EventForwarder(EventReceiver sink) {
        this.sink = sink;
    }

    @Override
    public boolean visit(ExperimentConfig experiment) {
        // enabledFlag starts null and is set only by setEnabledFlag, which must therefore run
        // before any visit.
        if(enabledFlag.get()) {
            try {
                sink.accept(experiment.toJson());
            } catch (org.json.JSONException e) {
                ApptimizeLogger.warningThrowable(EventForwarder.class.getSimpleName(), e.getMessage(), e);
            }
        }
        return true;
    }

    static BooleanSetting setEnabledFlag(EventForwarder forwarder, BooleanSetting flag) {
        forwarder.enabledFlag = flag;
        return flag;
    }

    private final EventReceiver sink;

    private BooleanSetting enabledFlag;
}
