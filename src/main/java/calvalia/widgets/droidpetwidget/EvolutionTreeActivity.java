/*
 * Shows an evolution tree image chosen by the "state" extra, from 0 through 4c, with state 4b
 * split into good and bad pictures by the "goodBranch" extra.
 */
package calvalia.widgets.droidpetwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

public class EvolutionTreeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evolutuion_tree);
		ImageView tree = (ImageView) findViewById(R.id.evolution_tree_img);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must supply state for the equals checks below; a value matching
		// none of them leaves whatever image the layout sets.
		String state = extras.getString("state");
		// getBoolean yields false when the extra is absent, so state 4b then shows the bad
		// picture.
		Boolean goodBranch = extras.getBoolean("goodBranch");
		if (state.equals("0")) {
			tree.setImageResource(R.drawable.evolution_tree_0);
		}
		if (state.equals("1")) {
			tree.setImageResource(R.drawable.evolution_tree_1);
		}
		if (state.equals("2")) {
			tree.setImageResource(R.drawable.evolution_tree_2);
		}
		if (state.equals("3a")) {
			tree.setImageResource(R.drawable.evolution_tree_3a);
		}
		if (state.equals("3b")) {
			tree.setImageResource(R.drawable.evolution_tree_3b);
		}
		if (state.equals("4a")) {
			tree.setImageResource(R.drawable.evolution_tree_4a);
		}
		if (state.equals("4b")) {
			if (goodBranch) {
				tree.setImageResource(R.drawable.evolution_tree_4b_good);
			} else {
				tree.setImageResource(R.drawable.evolution_tree_4b_bad);
			}
		}
		if (state.equals("4c")) {
			tree.setImageResource(R.drawable.evolution_tree_4c);
		}
	}
}
