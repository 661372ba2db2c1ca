/*
 * Shows a short message bar through CroutonManager inside a chosen view group of an activity. It
 * uses a default style unless the caller passes one. show builds the default Style and its slide
 * animation Configuration once, keeps both in static fields, and hands off to showWithStyle.
 * showWithStyle looks up the view group by id and passes it to showInGroup, which shows the new
 * message. Every entry point returns quietly when activity is null.
 */
package com.renvozo.library.openaccount.widget.toast;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.IdRes;
import android.view.ViewGroup;

import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.ScreenUtil;
import com.renvozo.library.openaccount.widget.style.Configuration;
import com.renvozo.library.openaccount.widget.style.Style;

public class MessageBar {

    private static Configuration config;

    /**
     * Built on the first call that has a context and reused afterwards; with a null context before
     * that, it returns null and caches nothing.
     */
    private static final Configuration buildConfig(Context context) {
    	if(null == config) {
	        if (null == context) {
	            return null;
	        }
	        config = new Configuration.Builder()
	                .setInAnimation(ResourceUtils.getAnimId(context, "openaccount_crouton_top_slide_in"))
	                .setOutAnimation(ResourceUtils.getAnimId(context, "openaccount_crouton_top_slide_out"))
	                .build();
    	}
    	return config;
    }
    
    private static Style style = null;

    public static void show(Activity activity, CharSequence text, @IdRes int viewGroupId) {
    	if(activity == null) {
    		return;
    	}
       
        // Created once from the first activity's resources, with text size 12 and 10 dp padding
        // converted to pixels, and reused for every later call.
        if (style == null) {
            style = new Style.Builder()
            .setBackgroundColorResourceId(ResourceUtils.getColorId(activity, "account_color_fd4965"))
            .setTextSize(12).setPaddingInPixels(ScreenUtil.dip2px(activity, 10f))
            .setConfiguration(buildConfig(activity)).build();
        }
        
        showWithStyle(activity, text, viewGroupId, style);
    }

    public static void showWithStyle(Activity activity, CharSequence text, @IdRes int viewGroupId, Style style) {
    	if(activity == null) {
    		return;
    	}
    	showInGroup(activity, text, (ViewGroup)activity.findViewById(viewGroupId), style);
    }
    
    public static void showInGroup(Activity activity, CharSequence text, ViewGroup viewGroup, Style style) {
    	if(activity == null) {
    		return;
    	}
    	
    	// Earlier messages for this activity are cleared first, so the new one does not appear
    	// alongside them.
    	CroutonManager.clearForActivity(activity);
    	CroutonManager.makeText(activity, text, style, viewGroup).show();
    	
	}

	public static void clear(Activity activity) {
        CroutonManager.clearForActivity(activity);
    }

}
