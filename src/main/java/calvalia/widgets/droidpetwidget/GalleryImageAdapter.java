/*
 * Supplies the background choices to a Gallery. Each position maps to one drawable in mImageIds
 * and, at the same index, one name in mImageTags. getView builds an ImageView showing the drawable
 * and tags it with that name, so a selection handler can read the chosen background from the
 * view's tag or from getItem. getItemId hands back the drawable resource id itself.
 */
package calvalia.widgets.droidpetwidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class GalleryImageAdapter extends BaseAdapter {
	int mGalleryItemBackground;
    private Context mContext;
    
    /**
     * Order matters: index i here pairs with index i in mImageTags, and getCount takes its size
     * from this array, so both arrays must keep the same length.
     */
    private Integer[] mImageIds = {
            R.drawable.background_blue_big,
            R.drawable.background_pink_big,
            R.drawable.background_yellow_big,
            R.drawable.background_purple_big,
            R.drawable.background_green_big,
            R.drawable.background_red_big,
            R.drawable.background_white_big,
            R.drawable.background_transparent_big,
            R.drawable.background_black_big,
            R.drawable.background_grunge_big,
            R.drawable.background_motherboard_big,
            R.drawable.background_leaf_big,
            R.drawable.background_zebra_big,
            R.drawable.background_grass_big,
            R.drawable.background_rainbow_big,
            R.drawable.background_spring_big,
            R.drawable.background_spring2_big,
            R.drawable.background_cat_big
    };

    public GalleryImageAdapter(Context c) {
        mContext = c; 
    }

    public int getCount() {
    	return mImageIds.length;
    }

    public Object getItem(int position) {
        // Returns the tag name for the position, e.g. position 0 gives "blueBackground".
        return mImageTags[position];
    }

    public long getItemId(int position) {
        return mImageIds[position];
    }

    /**
     * A new ImageView is built on every call and fills the gallery cell; convertView is not
     * reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView i = new ImageView(mContext);

        // Escalamos y ponemos la imagen que corresponde a esta posicion en el widget
        i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        i.setImageResource(mImageIds[position]);
        // Fijamos el id de la imagen (para poder identificar posteriormente el fondo seleccionado) 
        i.setTag(mImageTags[position]);

        return i;
    }
    
    public String[] mImageTags = {
    	"blueBackground",
    	"pinkBackground",
    	"yellowBackground",
    	"purpleBackground",
    	"greenBackground",
    	"redBackground",
    	"whiteBackground",
    	"transparentBackground",
    	"blackBackground",
    	"grungeBackground",
    	"motherboardBackground",
    	"leafBackground",
    	"zebraBackground",
    	"grassBackground",
    	"rainbowBackground",
    	"springBackground",
    	"spring2Background",
    	"catBackground"
    };
    
}
