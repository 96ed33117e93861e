package phone;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import standin.StandInServer;

/**
 * Starts the stand-in server before the first test, as it runs before any phone starts: the app's
 * push channel connects to it as the application starts.
 */
public final class StartServer extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInServer.ensureRunning();
    }
}
