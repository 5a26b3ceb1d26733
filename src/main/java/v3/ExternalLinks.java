package v3;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Store and web links of the settings screens. Each store link tries the market scheme first and
 * falls back to the web page when no store app answers. The page opens synchronously, so callers
 * may finish right after.
 */
public class ExternalLinks {

	/**
	 * No Facebook address appears anywhere else in the code. This placeholder must be replaced by
	 * the owner's page.
	 */
	private static final String FACEBOOK_PAGE = "https://www.facebook.com/Sample_Studio";

	private static void openStorePage(View view, Activity activity, String marketUri, String webUri) {
		try {
			ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)), options.toBundle());
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
		}
	}

	public static void openRatePage(View view, Activity activity) {
		openStorePage(view, activity, "market://details?id=com.syvovo.madcontactsads",
				"https://play.google.com/store/apps/details?id=com.syvovo.madcontactsads");
	}

	public static void openFacebookPage(View view, Activity activity) {
		ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE)), options.toBundle());
	}

	public static void openMoreApps(View view, Activity activity) {
		openStorePage(view, activity, "market://developer?id=Sample_Studio",
				"https://play.google.com/store/apps/developer?id=Sample_Studio");
	}

	public static void openFullVersion(View view, Activity activity) {
		openStorePage(view, activity, "market://details?id=com.syvovo.madcontacts",
				"http://play.google.com/store/apps/details?id=com.syvovo.madcontacts");
	}
}
