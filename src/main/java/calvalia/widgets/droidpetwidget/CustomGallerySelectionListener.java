package calvalia.widgets.droidpetwidget;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

/**
 * Keeps one bounce animation shared by all gallery items and remembers the last selected view, so
 * only one item animates at a time.
 */
public class CustomGallerySelectionListener implements AdapterView.OnItemSelectedListener {
	
	private Animation grow = null;
	private View lastView = null;
	
	public CustomGallerySelectionListener(Context c) {
		grow = AnimationUtils.loadAnimation(c, R.anim.anim_bounce);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v,
			int position, long id) 
	{
		try {
			// Si habia una imagen seleccionada antes, limpiamos su animacion
			if (lastView!=null)
				lastView.clearAnimation();
		} catch (Exception e) {}
		try {
			// Animamos la imagen seleccionada
			v.startAnimation(grow);
		} catch (Exception e) {}
		// This is stored even if starting the animation failed, so the next selection still clears
		// this view.
		lastView = v; // La nueva imagen seleccionada pasa a ser la antigua
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
