/*
 * A TextView that applies the MuseoSansCyrl.otf typeface, fetched through FontCache, in each of
 * its constructors, so it has that font whether it is built in code or inflated from XML.
 */
package dc.gpstracker.customs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import dc.gpstracker.utils.FontCache;

public class AppTextView extends TextView {

    String TAG = "TextViewNormal";

    public AppTextView(Context context) {
        super(context);
        setCustomFont(context);
    }

    public AppTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context);
        for(int i=0;i<attrs.getAttributeCount();i++){
        }
    }

    public AppTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFont(context);
    }

    /**
     * Runs after super, so this typeface replaces any typeface that XML attributes or a style set.
     */
    private void setCustomFont(Context context){
        Typeface customFont = FontCache.getTypeface("MuseoSansCyrl.otf",context);
        setTypeface(customFont);
    }

}
