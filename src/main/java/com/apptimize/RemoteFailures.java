package com.apptimize;

import android.os.RemoteException;
import android.os.TransactionTooLargeException;

/**
 * The remote failure (API 15 and up) after which a send is tried again.
 */
class RemoteFailures {
    static final Class<? extends RemoteException> retryableClass = TransactionTooLargeException.class;
}
