package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnetix.sdk.IxneTixSDK;
import com.ixnetix.sdk.request.LogServerRequestExecutor;
import com.ixnetix.sdk.request.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

/** Base of the Robolectric tests: the stand-in server on 127.0.0.1, with the SDK pointed at it. */
public abstract class WithStandInServer {
    protected StandInServer server;
    protected Properties sdkProperties = new Properties();

    @Before
    public void startServer() throws Exception {
        sdkProperties.load(new FileInputStream("src/main/assets/pushsdk.properties"));
        server = new StandInServer(sdkProperties.getProperty("apiKey"), sdkProperties.getProperty("apiSecret"), new File("stubs/media"));
        RequestParams.API_SERVER_URL = server.url();
        LogServerRequestExecutor.LOG_SERVER_DOMAIN = server.host();
        // A new app per test: the SDK's singletons start over, as in a new process.
        reset(IxneTixSDK.class, "sInstance");
        reset(IxneTixSDK.class, "sPHDelegate");
        reset(IxneTixSDK.class, "sMuteStateChangedListener");
        reset(com.ixnetix.sdk.location.LocationManager.class, "sListener");
        IxneTixSDK.isActive = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Waits until count requests at this path were accepted by the stand-in server, then returns them. */
    protected List<String> received(final String path, final int count) throws Exception {
        waitUntil(() -> server.received(path).size() >= count);
        return server.received(path);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
