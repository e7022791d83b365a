package smoke;
import static org.junit.Assert.assertEquals;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmokeTest {
    @Test public void res() {
        assertEquals("Worker App", RuntimeEnvironment.getApplication().getString(com.caldatro.monarch.workerapp.R.string.app_name));
        new androidx.appcompat.app.AlertDialog.Builder(org.robolectric.Robolectric.setupActivity(androidx.fragment.app.FragmentActivity.class)).setTitle("x").show();
    }
}
