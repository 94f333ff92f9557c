/*
 * Checks ScannerManager against ScannerService under Robolectric. Each test clears the singleton,
 * creates a fresh service and registers a wrapping binder for its component, so connect() reaches
 * the service once the main looper is idled. The wrapper passes queryLocalInterface through to the
 * service's stub, so the manager talks to the in-process object. It also keeps the DeathRecipient
 * given to linkToDeath, so a test can fake the service dying. Listener callbacks are recorded as
 * strings in results, and tests compare those strings in order.
 */
package com.aldavio.scanner;

import static com.aldavio.scanner.ScannerManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.aldavio.service.ScannerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerManagerTest {
    /**
     * Must equal the component the manager binds and starts; initBindsTheServiceOnce asserts the
     * started intent targets it.
     */
    private static final ComponentName SERVICE =
            new ComponentName("com.aldavio.service", "com.aldavio.service.ScannerService");

    /**
     * JUnit builds a new instance for every test method, so this list starts empty in each test.
     */
    private final List<String> results = new ArrayList<>();
    private Application application;
    private ScannerService service;
    /**
     * Stays null until the manager calls linkToDeath on the wrapper binder.
     */
    private IBinder.DeathRecipient deathRecipient;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives each test in the sandbox; start every test without one.
        Field instance = ScannerManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Passing null as the target works only because mInstance is static.
        instance.set(null, null);
        application = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(ScannerService.class);
        IBinder stub = service.onBind(null);
        // The service's binder, as the system hands it on, keeping the death link it is given.
        shadowOf(application).setComponentNameAndServiceForBindService(SERVICE, new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return stub.queryLocalInterface(descriptor);
            }

            @Override
            public void linkToDeath(DeathRecipient recipient, int flags) {
                deathRecipient = recipient;
            }
        });
    }

    /**
     * init queues the bind, and idling the main looper delivers onServiceConnected before the
     * manager is returned.
     */
    private ScannerManager connect() {
        ScannerManager manager = ScannerManager.init(application);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /**
     * Each entry carries the listener's name, so a test can tell which listener was called.
     * Decodes become "name code message" and errors become "name Error code".
     */
    private ScannerManagerListener listener(String name) {
        return new ScannerManagerListener() {
            @Override
            public void decodeResult(int resultCode, String message) {
                results.add(name + " " + resultCode + " " + message);
            }

            @Override
            public void Error(int errorCode, String message) {
                results.add(name + " Error " + errorCode);
            }
        };
    }

    @Test
    public void initBindsTheServiceOnce() {
        assertNull(ScannerManager.getInstance());
        ScannerManager manager = connect();
        assertSame(manager, ScannerManager.getInstance());
        // A second init must return the existing instance and add no second bound connection.
        assertSame(manager, ScannerManager.init(application));
        assertEquals(List.of(manager), shadowOf(application).getBoundServiceConnections());
        assertEquals(SERVICE, shadowOf(application).getNextStartedService().getComponent());
        assertEquals(BCR_SUCCESS, manager.initScanner());
    }

    /**
     * Trace: OpenScanner before init gives OPEN_SCANNER_NOT_INIT, and a second init gives
     * BAR_ERROR_ALREADY_INITED. A scan after CloseScanner reaches the listener as an Error with
     * OPEN_SCANNER_ISNOT_AVAILABLE. ReleaseScanner resets init and unbinds the connection.
     */
    @Test
    public void scannerLifecycle() throws Exception {
        ScannerManager manager = connect();
        manager.addScannerManagerListener(listener("app"));
        assertEquals(OPEN_SCANNER_NOT_INIT, manager.OpenScanner());
        assertEquals(BCR_SUCCESS, manager.initScanner());
        assertEquals(BAR_ERROR_ALREADY_INITED, manager.initScanner());
        assertEquals(BCR_SUCCESS, manager.OpenScanner());
        manager.CloseScanner();
        service.scan("1");
        assertEquals(List.of("app Error " + OPEN_SCANNER_ISNOT_AVAILABLE), results);

        manager.ReleaseScanner();
        assertEquals(OPEN_SCANNER_NOT_INIT, manager.OpenScanner());
        assertEquals(List.of(manager), shadowOf(application).getUnboundServiceConnections());
    }

    @Test
    public void params() {
        ScannerManager manager = connect();
        assertEquals(BCR_SUCCESS, manager.setParams("1", "on"));
        assertEquals("on", manager.getParams("1"));
        // setDefaultParams clears every stored value, so parameter "1" reads back as "".
        manager.setDefaultParams();
        assertEquals("", manager.getParams("1"));
    }

    @Test
    public void getPropGivesTheModel() {
        assertEquals(Build.MODEL, connect().getProp());
    }

    /**
     * Only the first listener added receives callbacks. The scan before OpenScanner gives one
     * Error entry and the scan after it gives one decode entry. After ReleaseScanner, scan "2"
     * adds nothing, so the list stays at two entries.
     */
    @Test
    public void resultsReachTheFirstListenerUntilRelease() throws Exception {
        ScannerManager manager = connect();
        assertThrows(IllegalArgumentException.class, () -> manager.addScannerManagerListener(null));
        manager.addScannerManagerListener(listener("first"));
        manager.addScannerManagerListener(listener("second"));
        service.scan("0");
        manager.initScanner();
        manager.OpenScanner();
        service.scan("4006381333931");
        assertEquals(List.of("first Error " + OPEN_SCANNER_ISNOT_AVAILABLE,
                "first " + DECODE_STATUS_SUCCESS + " 4006381333931"), results);

        manager.ReleaseScanner();
        service.scan("2");
        assertEquals(2, results.size());
    }

    /**
     * Right after init the bind result has not been delivered yet, so each call returns its
     * failure value. After an explicit onServiceDisconnected the calls must fail the same way.
     */
    @Test
    public void callsFailWhileNotConnected() {
        ScannerManager manager = ScannerManager.init(application);
        assertFailureValues(manager);
        shadowOf(Looper.getMainLooper()).idle();
        manager.onServiceDisconnected(SERVICE);
        assertFailureValues(manager);
    }

    /**
     * Failure values differ by return type: -1 for ints, "-1" for getParams, and "" for getProp.
     */
    private static void assertFailureValues(ScannerManager manager) {
        assertEquals(-1, manager.initScanner());
        assertEquals(-1, manager.OpenScanner());
        assertEquals(-1, manager.setParams("1", "on"));
        assertEquals("-1", manager.getParams("1"));
        assertEquals("", manager.getProp());
    }

    /**
     * While the manager is connected, a service death triggers a second bindService. Once it has
     * been told it is disconnected, a later death binds nothing, so the count stays at 2 (the
     * first bind plus one rebind).
     */
    @Test
    public void serviceDeathRebindsOnlyWhileConnected() {
        ScannerManager manager = connect();
        deathRecipient.binderDied();
        assertEquals(2, shadowOf(application).getBoundServiceConnections().size());
        manager.onServiceDisconnected(SERVICE);
        deathRecipient.binderDied();
        assertEquals(2, shadowOf(application).getBoundServiceConnections().size());
    }
}
