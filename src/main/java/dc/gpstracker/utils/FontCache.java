package dc.gpstracker.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font from assets once and hands out the same Typeface afterwards.
 */
public class FontCache
{
    private static Map<String, Typeface> fonts = new HashMap<>();

    public static Typeface getTypeface(String assetName, Context context)
    {
        Typeface typeface = fonts.get(assetName);
        if (typeface == null)
        {
            typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            fonts.put(assetName, typeface);
        }
        return typeface;
    }
}
