import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program: launches the activity named by -Dactivity under Robolectric, prints its
 * screen and what the native stand-in was told, then pauses and destroys it. Run it with
 * -Dtest=Launcher; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws ClassNotFoundException {
		String name = System.getProperty("activity", "com.g5e.royaltrouble2.android.GameActivity");
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).create().start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + name + ": its screen");
		print(controller.get().getWindow().getDecorView(), "");
		controller.pause().stop().destroy();

		System.out.println("== what the native stand-in was told");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libgame"))
			System.out.println(item.msg);
	}

	private static void print(View view, String indent) {
		String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getName() + " " + visibility + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
