package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the market app's billing interface (an AIDL interface of the market app, which
 * is not here). Only a binder in this process can be reached through it.
 */
public interface IMarketBillingService extends IInterface {
    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null here, where AIDL-generated code would wrap it in a proxy.
         */
        public static IMarketBillingService asInterface(IBinder obj) {
            return obj == null ? null : (IMarketBillingService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
