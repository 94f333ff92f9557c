// Stand-in for the device's scanner service (com.aldavio.service/.ScannerService), which drives
// the scanner hardware. It keeps the scanner's state in memory; scan(code) stands in for the trigger.
package com.aldavio.service;

import static com.aldavio.scanner.ScannerManager.*;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The binder requires initScanner before OpenScanner, rejects a second initScanner until
 * releaseScanner clears both flags, and keeps parameters as plain strings that setDefaultParams
 * erases. scan passes the code to every registered callback's decodeResult while the scanner is
 * open, and otherwise reports Error to each callback.
 */
public class ScannerService extends Service {
    private final RemoteCallbackList<IScannerCallBack> mCallBacks = new RemoteCallbackList<>();
    private final Map<String, String> mParams = new HashMap<>();
    private boolean mInited;
    private boolean mOpen;

    private final IScannerManager.Stub mBinder = new IScannerManager.Stub() {
        @Override
        public int initScanner() {
            if (mInited) {
                return BAR_ERROR_ALREADY_INITED;
            }
            mInited = true;
            return BCR_SUCCESS;
        }

        @Override
        public int OpenScanner() {
            if (!mInited) {
                return OPEN_SCANNER_NOT_INIT;
            }
            mOpen = true;
            return BCR_SUCCESS;
        }

        @Override
        public void CloseScanner() {
            mOpen = false;
        }

        @Override
        public void releaseScanner() {
            mOpen = false;
            mInited = false;
        }

        @Override
        public int setParams(String num, String val) {
            mParams.put(num, val);
            return BCR_SUCCESS;
        }

        @Override
        public String getParams(String num) {
            return mParams.getOrDefault(num, "");
        }

        @Override
        public String getProp() {
            return Build.MODEL;
        }

        @Override
        public void setDefaultParams() {
            mParams.clear();
        }

        @Override
        public void registerCallBack(IScannerCallBack callBack) {
            mCallBacks.register(callBack);
        }

        @Override
        public void unregisterCallBack(IScannerCallBack callBack) {
            mCallBacks.unregister(callBack);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void scan(String code) throws RemoteException {
        for (int i = mCallBacks.beginBroadcast() - 1; i >= 0; i--) {
            if (mOpen) {
                mCallBacks.getBroadcastItem(i).decodeResult(DECODE_STATUS_SUCCESS, code);
            } else {
                mCallBacks.getBroadcastItem(i).Error(OPEN_SCANNER_ISNOT_AVAILABLE, "scanner not open");
            }
        }
        mCallBacks.finishBroadcast();
    }
}
