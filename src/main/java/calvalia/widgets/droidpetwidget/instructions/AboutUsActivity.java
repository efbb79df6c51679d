/*
 * Shows the about-us screen: the activity only inflates its layout and has no behavior of its own.
 */
package calvalia.widgets.droidpetwidget.instructions;

import android.app.Activity;
import android.os.Bundle;

import calvalia.widgets.droidpetwidget.R;

public class AboutUsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
	}
}
