/*
 * Feeds the pet-type Gallery from SVG raw resources. getView parses the SVG at a position into a
 * picture drawable and tags the view with the pet name at the same index, which getItem also
 * returns, while getItemId gives the raw resource id. mResources is needed because SVGParser reads
 * the file from it, and the two arrays must stay in step by index.
 */
package calvalia.widgets.droidpetwidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

public class PetTypesGalleryImageAdapter extends BaseAdapter {
	int mGalleryItemBackground;
	
    private Context mContext;
    private Resources mResources;
    
    private Integer[] mImageIds = {
            R.raw.redroidan,
            R.raw.catiguer,
            R.raw.droidan,
    };

    public PetTypesGalleryImageAdapter(Context c, Resources r) {
        mContext = c;
        mResources = r;
    }

    public int getCount() {
    	return mImageIds.length;
    }

    public Object getItem(int position) {
        return mImageTags[position];
    }

    public long getItemId(int position) {
        return mImageIds[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	ImageView i = new ImageView(mContext);
    	
        i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // The SVG is parsed again on every getView call; nothing is cached between positions.
        SVG svg = SVGParser.getSVGFromResource(mResources, mImageIds[position]);
		Drawable drawable = svg.createPictureDrawable();
		i.setImageDrawable(drawable);
        // Fijamos el id de la imagen (para poder identificar posteriormente la mascota seleccionada) 
        i.setTag(mImageTags[position]);

        return i;
    }
    
    public String[] mImageTags = {
    	"redroidan",
    	"catiger",
    	"droidan",
    };
    
}
