/*
 * Supplies the binder of the service's messenger. The messenger is read from the service on each
 * get call, so a replaced messenger is picked up.
 */
package com.apptimize;

import android.os.IBinder;

/** Service callback that provides the Messenger interface. **/
class MessengerBinderProvider extends BuildFlags<IBinder> {
    final ApptimizeService service;

    MessengerBinderProvider(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder get() {
        return service.messenger.getBinder();
    }
}
