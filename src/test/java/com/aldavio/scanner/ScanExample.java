/*
 * Runs the scanner library end to end the way a host app would, under Robolectric. The test
 * creates ScannerService, registers its binder for the component that bindService looks up, then
 * lets ScannerManager.init connect once the main looper is idled. It then makes the calls in the
 * order the service expects: initScanner before OpenScanner, scans while open, then CloseScanner
 * and ReleaseScanner. Each return value and listener callback is printed.
 */
package com.aldavio.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.aldavio.service.ScannerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library as an app uses it, against the stand-in service: mvn test -Dtest=ScanExample */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    @Test
    public void scan() throws Exception {
        // The host's part: start the service and let bindService reach it.
        Application application = RuntimeEnvironment.getApplication();
        ScannerService service = Robolectric.setupService(ScannerService.class);
        // Robolectric's bindService only hands out a binder registered for that exact
        // ComponentName, so without this the manager would never receive this service's binder.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.aldavio.service", "com.aldavio.service.ScannerService"),
                service.onBind(null));

        ScannerManager scanner = ScannerManager.init(application);
        // The bind result is queued on the main looper, and idling it runs onServiceConnected.
        // Skipped, every call below would fail with the values that callsFailWhileNotConnected
        // checks (-1, "-1", "").
        shadowOf(Looper.getMainLooper()).idle();
        scanner.addScannerManagerListener(new ScannerManager.ScannerManagerListener() {
            @Override
            public void decodeResult(int resultCode, String message) {
                System.out.println("decodeResult: " + resultCode + " " + message);
            }

            @Override
            public void Error(int errorCode, String message) {
                System.out.println("Error: " + errorCode + " " + message);
            }
        });

        System.out.println("initScanner: " + scanner.initScanner());
        System.out.println("OpenScanner: " + scanner.OpenScanner());
        // Parameter "1" is stored, so getParams("1") prints "on" back, and getProp prints
        // Build.MODEL.
        System.out.println("setParams: " + scanner.setParams("1", "on"));
        System.out.println("getParams: " + scanner.getParams("1"));
        System.out.println("getProp: " + scanner.getProp());
        // The scanner is open here, so each scan reaches the listener as decodeResult with
        // DECODE_STATUS_SUCCESS and the code.
        service.scan("4006381333931");
        service.scan("9780201379624");
        scanner.CloseScanner();
        scanner.ReleaseScanner();
    }
}
