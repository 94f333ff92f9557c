/*
 * Wraps a scanner service reached through a bound Android service, turning its remote calls into
 * local methods and passing its callbacks to one app listener. init builds the single instance,
 * whose constructor binds to a fixed service component as the system user. onServiceConnected
 * keeps the returned proxy, links a death recipient and registers the callback stub. Every scanner
 * call runs only while that proxy is set and its binder is alive; otherwise it returns a fallback
 * value or does nothing. ReleaseScanner drops the listener, releases the scanner and unbinds.
 */
package com.aldavio.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.aldavio.service.IScannerCallBack;
import com.aldavio.service.IScannerManager;

/**
 * The class is its own ServiceConnection, so both bindService and unbindService pass this.
 */
public class ScannerManager implements ServiceConnection {
    private static final String TAG = "ScannerManager";
    private static final boolean DBG = true;

    /**
     * Volatile so that the double-checked locking in init never hands out a partly built instance.
     */
    private static volatile ScannerManager mInstance = null;
    private static boolean isAPIConnected = false;

    private ServiceConnection mServiceConnection;
    private IScannerManager mIScannerManager;
    private final Context mContext;
    /**
     * Volatile because the callback stub reads it on binder threads while app code may set or
     * clear it.
     */
    private volatile ScannerManagerListener mScannerManagerListener;

    public static final int DECODE_STATUS_SUCCESS = 200;//解码成功
    public static final int DECODE_STATUS_TIMEOUT = 0;//解码超时
    public static final int DECODE_STATUS_CANCELED = -1;//扫描结束
    public static final int DECODE_STATUS_ERROR = -2;//解码失败
    public static final int OPEN_SCANNER_ISNOT_AVAILABLE = 101;//BCR 错误
    public static final int OPEN_SCANNER_NOT_INIT = 102;//BCR 错误
    public static final int OPEN_SCANNER_ISDECODING = 1;//BCR 正在解码
    public static final int BCR_SUCCESS = 0;//BCR成功打开
    public static final int BCR_ERROR = -1;//BCR打开失败
    public static final int BCRDR_ERROR_UNKNOWN = 1;
    public static final int BCRDR_CAMERA_ERROR_EVICTED = 2;
    public static final int BCRDR_ERROR_SERVER_DIED = 100;
    public static final int BAR_ERROR_OPEN_SCANNER = 3;
    public static final int BAR_ERROR_ALREADY_INITED = 6;

    /**
     * Receives the events that the callback stub forwards from the service.
     */
    public interface ScannerManagerListener {
        void decodeResult(int resultCode, String message);

        void Error(int errorCode, String message);
    }


    /**
     * Binding is asynchronous, so the proxy stays null until onServiceConnected runs, and scanner
     * calls made right after init return their fallback values.
     */
    private ScannerManager(Context context) {
        if (DBG) {
            Log.d(TAG, "ScannerManager: ");
        }
        mContext = context;
        bindService();
    }


    /**
     * Only the first call's context is kept; later calls ignore their argument and return the
     * existing instance.
     */
    public static ScannerManager init(Context context) {
        if (mInstance == null) {
            synchronized (ScannerManager.class) {
                if (mInstance == null) {
                    mInstance = new ScannerManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null before init has run, so callers must check the result.
     */
    public static ScannerManager getInstance() {
        if (mInstance == null) {
            Log.d(TAG, "please init first !");
            return null;
        } else {
            return mInstance;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (DBG) {
            Log.d(TAG, "onServiceConnected: ");
        }
        // Linking the death recipient lets binderDied trigger a fresh bind if the service process
        // dies.
        mIScannerManager = IScannerManager.Stub.asInterface(service);
        try {
            if (mIScannerManager != null)
                service.linkToDeath(mDeathRecipient, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The callback is registered only on a live binder, so events start flowing only after a
        // successful connection.
        if (mIScannerManager != null && mIScannerManager.asBinder().isBinderAlive()) {
            try {
                mIScannerManager.registerCallBack(mIScannerCallBack);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (DBG) {
            Log.d(TAG, "onServiceDisconnected: ");
        }
        // The alive check skips unregistering when the service has already died, since that call
        // would fail. Clearing the field afterwards makes every guarded method fall back.
        try {
            if (mIScannerManager != null && mIScannerManager.asBinder().isBinderAlive()) {
                mIScannerManager.unregisterCallBack(mIScannerCallBack);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mIScannerManager = null;
    }


    /**
     * Rebinds only while the proxy field is still non-null, so no rebind happens here once
     * onServiceDisconnected has cleared it.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.e(TAG, "binderDied ");
            if (mIScannerManager != null) {
                bindService();
            }
        }
    };

    /**
     * Returns BCR_ERROR when not connected or when the remote call throws.
     */
    public int OpenScanner() {
        int result = BCR_ERROR;
        if (mIScannerManager != null && mIScannerManager.asBinder().isBinderAlive()) {

            try {
                result = mIScannerManager.OpenScanner();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns -1 both when not connected and when the remote call throws, so neither case can be
     * told apart from a -1 returned by the service.
     */
    public int initScanner() {
        if (mIScannerManager != null && mIScannerManager.asBinder().isBinderAlive()) {
            try {
                return mIScannerManager.initScanner();
            } catch (RemoteException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }

    }

    public void CloseScanner() {

        if (mIScannerManager != null && mIScannerManager.asBinder().isBinderAlive()) {
            try {
                mIScannerManager.CloseScanner();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing the listener first stops further callbacks from reaching the app. unbindService
     * sits in the same try block, so an exception from releaseScanner skips the unbind.
     */
    public void ReleaseScanner() {
        try {
            Log.d(TAG, "removeScannerManagerListener!");
            if (mScannerManagerListener != null) {
                mScannerManagerListener = null;
            }
            if (mIScannerManager != null && mIScannerManager.asBinder().isBinderAlive()) {
                mIScannerManager.releaseScanner();
            }
            mContext.unbindService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both strings are passed to the service unchanged. The result is -1 when not connected or
     * when the call throws.
     */
    public int setParams(String num, String val) {
        int result = -1;
        if (mIScannerManager != null && mIScannerManager.asBinder().isBinderAlive()) {

            try {
                result = mIScannerManager.setParams(num, val);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String getParams(String num) {
        // The fallback is the string "-1", which mirrors the integer fallback of setParams.
        String result = "-1";
        if (mIScannerManager != null && mIScannerManager.asBinder().isBinderAlive()) {

            try {
                result = mIScannerManager.getParams(num);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String getProp() {
        // An empty string is returned when the service is unavailable or the call fails.
        String result = "";
        if (mIScannerManager != null && mIScannerManager.asBinder().isBinderAlive()) {
            try {
                result = mIScannerManager.getProp();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void setDefaultParams() {
        if (mIScannerManager != null && mIScannerManager.asBinder().isBinderAlive()) {
            try {
                mIScannerManager.setDefaultParams();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * An explicit component makes the bind target exactly this package and class, whatever the
     * intent action says.
     */
    private static final ComponentName SERVICE_COMPONENT = new ComponentName("com.aldavio.service",
                "com.aldavio.service.ScannerService");

    private void bindService() {
        Log.d(TAG, "ScannerlManagerListener : bindService");
        Intent intent = new Intent("com.aldavio.ScannerService");
        intent.setComponent(SERVICE_COMPONENT);
        // BIND_AUTO_CREATE starts the service if it is not already running. Binding as
        // UserHandle.SYSTEM reaches the service's system-user instance, whichever user the caller
        // runs as.
        mContext.bindServiceAsUser(intent, this,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT | Context.BIND_FOREGROUND_SERVICE,
                UserHandle.SYSTEM);
    }

    /**
     * Null throws, and only the first listener is kept. Later ones are ignored until
     * ReleaseScanner clears the field.
     */
    public void addScannerManagerListener(ScannerManagerListener Listener) {
        if (Listener == null) {
            Log.d(TAG, "addCallManagerListener: Listener is null");
            throw new IllegalArgumentException("Listener is null");
        }
        if (mScannerManagerListener != null) {
            Log.d(TAG, "CallManagerListener is already registered");
            return;
        }
        Log.d(TAG, "register ScannerManagerListener: ");
        mScannerManagerListener = Listener;
    }

    /**
     * Each method copies the listener field into a local first, so a concurrent ReleaseScanner
     * that nulls it between the check and the call cannot cause a NullPointerException.
     */
    private IScannerCallBack mIScannerCallBack = new IScannerCallBack.Stub() {
        @Override
        public void Error(int errorStatus, String message) throws RemoteException {
            ScannerManagerListener listener = mScannerManagerListener;
            if (listener != null) {
                listener.Error(errorStatus, message);
            }
        }

        @Override
        public void decodeResult(int resultCode, String message) throws RemoteException {
            ScannerManagerListener listener = mScannerManagerListener;
            if (listener != null) {
                listener.decodeResult(resultCode, message);
            }
        }
    };


}
