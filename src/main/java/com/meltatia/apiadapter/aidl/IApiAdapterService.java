package com.meltatia.apiadapter.aidl;

import android.os.RemoteException;

/**
 * The printer service of D3 and W22 terminals; the app hands in a connected one.
 */
public interface IApiAdapterService {
    void write(byte[] data, int length) throws RemoteException;

    /**
     * 0 when paper is present.
     */
    int queryStatus() throws RemoteException;
}
