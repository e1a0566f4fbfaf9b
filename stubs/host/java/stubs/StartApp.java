// Start command for the app on this machine (no Android device here): starts the server stand-in on
// 127.0.0.1, points the app at it, starts the launcher activity under Robolectric and prints what
// its first screen shows. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torraren.bicyclexa.PolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppServer server = AppServer.start(Integer.getInteger("port", 0));
		System.setProperty("bicyclexa.baseUrl", server.baseUrl());
		PolicyActivity launcher = Robolectric.buildActivity(PolicyActivity.class).setup().get();
		System.out.println("== " + launcher.getClass().getSimpleName() + " (server " + server.baseUrl() + ")");
		Dialog dialog = ShadowDialog.getLatestDialog();
		print(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : launcher.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
