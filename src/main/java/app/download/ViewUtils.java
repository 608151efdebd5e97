/*
 * Converts units, resolves theme colours and changes window state for the activity passed in. It
 * also does the size arithmetic for dialogs, text layouts, fitting and bitmap sampling.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * View helpers: dp to px, theme colours and the activity theme, system bars, dialog sizes, text
 * layouts and scale computations.
 */
public class ViewUtils {
    private ViewUtils() {
    }

    public static float dpToPx(float dp, Context context) {
        // At a density of 2.0, 24 dp gives 48 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The colour that the attribute holds in the context's theme.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // With reference resolution on, a colour resource leaves its id in resourceId and is
        // loaded through ContextCompat; a literal colour sits in data, and an attribute the theme
        // lacks leaves data at 0.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * The app's day/night theme (AppTheme, without an action bar: every screen sets its own
     * toolbar), to apply before the activity's views are made; fullscreen also hides the status bar.
     */
    public static void applyTheme(Activity activity, boolean fullscreen) {
        // setTheme must run before setContentView, or the views already made keep the old theme.
        activity.setTheme(com.zalvatro.omnigif.R.style.AppTheme);
        if (fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Colours the status bar while an action mode is shown, and back to the theme's colour after.
     */
    public static void setActionModeStyle(Activity activity, boolean actionMode) {
        // setStatusBarColor exists only from API 21, so older systems keep their own bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int attr = actionMode ? androidx.appcompat.R.attr.colorAccent : androidx.appcompat.R.attr.colorPrimaryDark;
            activity.getWindow().setStatusBarColor(getThemeColor(activity, attr));
        }
    }

    /**
     * Hides the system bars until a swipe shows them for a while, or shows them again.
     */
    public static void setImmersiveMode(Activity activity, boolean immersive) {
        View decor = activity.getWindow().getDecorView();
        // Sticky immersive lets a swipe reveal the bars briefly before they hide again; the
        // visible flag, which is 0, clears all the flags at once.
        decor.setSystemUiVisibility(immersive ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, which gives a height of
        // 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * A dialog nine tenths of the screen's narrow side wide, and as high as a square of that
     * width allows on the long side.
     */
    public static int getDialogWidth(int screenWidth, int screenHeight) {
        // For a 1080 x 1920 screen, 1080 * 9 / 10 = 972 for both width and height; multiplying
        // before dividing loses less to integer truncation.
        return Math.min(screenWidth, Math.min(screenWidth, screenHeight) * 9 / 10);
    }

    public static int getDialogHeight(int screenWidth, int screenHeight) {
        return Math.min(screenHeight, Math.min(screenWidth, screenHeight) * 9 / 10);
    }

    @SuppressWarnings("deprecation")
    public static StaticLayout createStaticLayout(String text, int width, Layout.Alignment alignment, TextPaint paint) {
        // StaticLayout rejects a negative width, so it is raised to 0; a spacing multiplier of 1
        // and extra spacing of 0 keep the normal line height, without font padding.
        return new StaticLayout(text, paint, Math.max(0, width), alignment, 1.0f, 0.0f, false);
    }

    /**
     * The scale that fits a width x height content into the view, keeping its aspect ratio.
     */
    public static float computeFitScale(float width, float height, float viewWidth, float viewHeight) {
        // A 200 x 100 image in a 400 x 400 view gets min(2, 4) = 2, so the width fills the view
        // and the height has room to spare.
        return Math.min(viewWidth / width, viewHeight / height);
    }

    public static RectF scaleRect(RectF rect, float scale) {
        // Every edge is multiplied, so the rectangle also moves relative to the origin, not only
        // changes size.
        return new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
    }

    /**
     * The largest power of two that keeps the decoded image (bounds in options) at least as
     * large as the requested size.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // For 4000 x 3000 bounds and a 1000 x 700 request, 2 and then 4 pass, while 8 would leave
        // 500 wide, so the result is 4.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
