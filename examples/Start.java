import android.app.Application;
import mono.MonoPackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Robolectric, the host, creates the application from the manifest; this prints what happened. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        System.out.println("host created the application: " + application.getClass().getName());
        System.out.println("runtime received the context: " + (MonoPackageManager.getContext() == application));
    }
}
