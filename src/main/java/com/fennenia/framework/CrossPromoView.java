/*
 * Builds a full-screen cross-promotion screen in code. It has a header with a title and a close
 * button, and below it a scroll view holding a banner image, one fixed featured app entry and the
 * sections from ConfigHelper's "crossPromoSections" array. Each section with showOnIPhone set to
 * true gets a divider, a title and its icons in rows of four, and tapping an icon calls LaunchApp
 * with that item's package. LaunchApp opens an installed app (also trying the name plus "free"),
 * closes this screen when the package is the current app, and otherwise opens a store page. All
 * sizes go through dip2px, which includes scaleFactor, so the constructor sets the factor before
 * initLayout builds any view.
 */
package com.fennenia.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.True;

import java.util.List;
import java.util.Map;

class CrossPromoView extends LinearLayout {
    Activity mActivity;
    View closeButton;
    TextView tvTitle;
    TextView tvBannerText;
    LinearLayout root;
    LinearLayout sections;
    /**
     * Never above 1; it drops below 1 only when the screen is narrower than 640 dp, shrinking
     * every size and font in proportion.
     */
    float scaleFactor = 1.0f;

    static final int kVGap = 10;
    static final int kIconLabelFontSize = 16;
    static final int kBannerLabelFontSize = 22;
    static final int kSectionTitleFontSize = 24;
    static final int kTitleFontSize = 28;

    /**
     * One LayoutParams object is shared by every label built in createIconItem.
     */
    LinearLayout.LayoutParams paWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * createIconItem reads whatever this holds at call time, so initLayout must assign it before
     * creating any icon item.
     */
    LinearLayout.LayoutParams paIcon;

    public CrossPromoView(Activity activity) {
        super(activity);
        mActivity = activity;
        root = this;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE );

        int w = GetScreenSize().x;
        // At this point scaleFactor is still 1. Example: density 2 and width 1080 px give
        // dip2px(640) = 1280, so scaleFactor = 1080/1280 = 0.84375, after which 640 dp maps to
        // exactly 1080 px.
        if (w < dip2px(640)) {
            scaleFactor *= ((float)w/dip2px(640));
        }

        initLayout();
        // A clickable view consumes touches, so taps on empty areas do not reach views beneath
        // this screen.
        setClickable(true);
    }

    String getBannerText()
    {
        PListObject object =  ConfigHelper.RootConfig().get("crossPromoBannerText");
        return ConfigHelper.getStringValue(object);
    }

    /**
     * Returns null for a null argument or for any plist value that is not an array.
     */
    Array getArrayValue(PListObject object)
    {
        if (object instanceof Array) {
            return (Array)object;
        }
        return null;
    }

    Array getSections() {
        PListObject object = ConfigHelper.RootConfig().get("crossPromoSections");
        return getArrayValue(object);
    }

    Array getIconsInSection(Map<String, PListObject> section) {
       return  getArrayValue(section.get("icons"));
    }

    boolean isShowOnIPhone(Map<String, PListObject> section) {
        // Only an explicit plist true shows the section; a missing key or false hides it.
        return section.get("showOnIPhone") instanceof True;
    }

    void initLayout() {
        // Clearing first means calling initLayout again rebuilds the screen instead of appending a
        // second copy.
        root.removeAllViews();


        RelativeLayout layout1 = new RelativeLayout(mActivity);
        LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, dip2px(72));
        root.addView(layout1, pa1);
        layout1.setBackgroundColor(Color.WHITE);

        closeButton = new View(mActivity);
        closeButton.setBackgroundResource(R.drawable.cp_cross_promo_kill);
        RelativeLayout.LayoutParams pa2 = new RelativeLayout.LayoutParams(dip2px(48), dip2px(48));
        pa2.topMargin = pa2.bottomMargin = dip2px(12);
        pa2.rightMargin = dip2px(12);
        // The 12 dp top and bottom margins center the 48 dp button in the 72 dp header.
        pa2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layout1.addView(closeButton, pa2);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitCrossPromo();
            }
        });

        tvTitle = new TextView(mActivity);
        tvTitle.setText(getCrossPromoTitle());
        tvTitle.setTextSize(kTitleFontSize*scaleFactor);
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pa.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Index 0 puts the title first in child order, so the close button is drawn above it and
        // gets touches first if the two overlap.
        layout1.addView(tvTitle, 0, pa);

        hideSystemUI();

        final ScrollView scrollView = new ScrollView(mActivity);
        scrollView.setScrollBarSize(0);
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams paScroll =  new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

        root.addView(scrollView, paScroll);

        sections = new LinearLayout(mActivity);
        sections.setOrientation(LinearLayout.VERTICAL);

        scrollView.addView(sections);
        View bkView = new View(mActivity);
        bkView.setBackgroundResource(R.drawable.cp_banner_app_kkids);
        int h = GetScreenSize().x;
        // Keeps the banner at a 640:280 ratio of the screen width; for example, 1080 px wide gives
        // 280*1080/640 = 472 px.
        h = 280*h/640;
        LinearLayout.LayoutParams pe = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, h);
        sections.addView(bkView, pe);

        int vGap = dip2px(12);
        int col = 4;
        int width = GetScreenSize().x/col;
        int size = dip2px(118);
        int max = width*4/5;
        // The icon is 118 dp but at most 4/5 of a column. With 1080 px, density 2 and scale
        // 0.84375, the column is 270 px, max is 216 and dip2px(118) is 199, so 199 px is used.
        if(size > max) size = max;
        paIcon = new LinearLayout.LayoutParams(
                size,
                size);

        // The featured item takes one column width, and its text block fills the rest of the row.
        LinearLayout.LayoutParams paFirstItem = new LinearLayout.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout layout02 = new LinearLayout(mActivity);
        layout02.setOrientation(LinearLayout.HORIZONTAL);
        layout02.setPadding(vGap, dip2px(20), vGap, dip2px(26));

        sections.addView(layout02, new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // This featured entry is fixed in code, not read from the config.
        LinearLayout icon01 = createIconItem("kkids", "Bright Tots", "Age 2-8", "org.khankids.android");
        paFirstItem.rightMargin = dip2px(20);
        layout02.addView(icon01, paFirstItem);

        LinearLayout layout03 = new LinearLayout(mActivity);

        layout03.setOrientation(LinearLayout.VERTICAL);


        // Width 0 with weight 1 lets the text column take all the row width left after the
        // featured icon and its margin.
        layout02.addView(layout03, new LinearLayout.LayoutParams
                (0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView titleForYouKidInfomation = new TextView(mActivity);
        titleForYouKidInfomation.setTextSize(kSectionTitleFontSize*scaleFactor);
        titleForYouKidInfomation.setTextColor(Color.BLACK);
        titleForYouKidInfomation.setText( "Bright Tots App (Free)" );
        titleForYouKidInfomation.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        layout03.addView(titleForYouKidInfomation, new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tvInformation = new TextView(mActivity);
        tvInformation.setText( "Pond Studio is now part of Bright Learning \u2013 with a mission to provide a free, world-class education for anyone, anywhere.  Bright Tots includes math, reading, social emotional development, and creativity for ages 2-8." );
        tvInformation.setTextSize(kBannerLabelFontSize * scaleFactor);
        tvInformation.setTextColor(Color.BLACK);

        LinearLayout.LayoutParams layoutTranstion3 = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutTranstion3.topMargin = dip2px(kVGap);

        layout03.addView(tvInformation, layoutTranstion3);

        int cPadding = vGap;
        // A 1 px-high divider, indented on the left by the same padding as the section titles.
        LinearLayout.LayoutParams layoutTranstion = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, dip2px(1));
        layoutTranstion.leftMargin = cPadding;

        LinearLayout.LayoutParams layoutTranstion2 = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Each element of the array must be a dict, because the cast throws for any other plist
        // type.
        for (PListObject object1 : getSections()) {
            Map<String, PListObject> section = ((Dict)object1).getConfigMap();
            if (!isShowOnIPhone(section)) continue;
            String s = ConfigHelper.getStringValue(section.get("sectionTitle"));
            View cLine1 = new View(mActivity);
            cLine1.setBackgroundColor(Color.parseColor("#cccccc"));
            sections.addView(cLine1, layoutTranstion);
            TextView titleForYouKid = new TextView(mActivity);
            titleForYouKid.setText(s);
            titleForYouKid.setTextSize(kSectionTitleFontSize*scaleFactor);
            titleForYouKid.setTextColor(Color.BLACK);
            titleForYouKid.setPadding(cPadding, cPadding, cPadding, cPadding);
            titleForYouKid.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            sections.addView(titleForYouKid, layoutTranstion2);

            int i = 0;
            LinearLayout layout12 = null;
            Array icons = getIconsInSection(section);
            // The same sizes as for the featured item are recomputed and paIcon is reassigned
            // before this section's icons are created.
            width = GetScreenSize().x/col;
            size = dip2px(118);
            max = width*4/5;
            if(size > max) size = max;
            paIcon = new LinearLayout.LayoutParams(
                    size,
                    size);
            LinearLayout.LayoutParams paIconItem = new LinearLayout.LayoutParams(
                    width, ViewGroup.LayoutParams.WRAP_CONTENT);
            paIconItem.topMargin = paIconItem.bottomMargin = dip2px(8);
            // Icons are laid out in rows of col items
            for (PListObject icon : icons) {
                // A new row starts every col items, and i restarts at 0 per section; for example,
                // 6 icons give a row of 4 and a row of 2.
                if (i%col == 0) {
                    layout12 = new LinearLayout(mActivity);
                    sections.addView(layout12, new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                LinearLayout item = createIconItem(icon);
                // Every item in the section shares the same fixed-width LayoutParams, so items
                // line up in columns across rows.
                layout12.addView(item, paIconItem);
                i++;
            }

        }
    }

    /**
     * Stacks an icon, a title and a detail line vertically, and wires a tap on the icon to
     * LaunchApp with the given package.
     */
    LinearLayout createIconItem(String icon, String title, String detail, final String packageName)
    {
        LinearLayout item = new LinearLayout(mActivity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);

        CrossPromoIconView iconView = new CrossPromoIconView(mActivity, icon);
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LaunchApp(packageName);
            }
        });
        item.addView(iconView, paIcon);

        int topvGap = dip2px(4);
        TextView titleView = createTextView(title, kIconLabelFontSize);
        titleView.setPadding(0, topvGap, 0, topvGap);
        item.addView(titleView, paWrap);

        TextView detailView = createTextView(detail, kIconLabelFontSize);
        // The extra bottom padding separates this item from the next row.
        detailView.setPadding(0, 0, 0, topvGap+dip2px(10));
        item.addView(detailView, paWrap);
        return item;
    }

    LinearLayout createIconItem(PListObject object1)
    {
        Map<String, PListObject> item = ((Dict)object1).getConfigMap();
        // Reads the keys "ico", "title", "detail" and "package"; a missing key gives null, and a
        // null icon name loads no image.
        String icon = ConfigHelper.getStringValue(item.get("ico"));
        String title = ConfigHelper.getStringValue(item.get("title"));
        String detail = ConfigHelper.getStringValue(item.get("detail"));
        String packageName = ConfigHelper.getStringValue(item.get("package"));

        return createIconItem(icon, title, detail, packageName);
    }

    TextView createTextView(String text, int size)
    {
        TextView v = new TextView(mActivity);
        v.setText(text);
        v.setTextSize(size*scaleFactor);
        v.setTextColor(Color.BLACK);
        return v;
    }

    /**
     * Above API 18, getRealSize includes the system bar area, which matches the immersive
     * full-screen layout; older versions use getMetrics.
     */
    Point GetScreenSize() {
        Point p = new Point();
        if (Build.VERSION.SDK_INT > 18) {
            mActivity.getWindowManager().getDefaultDisplay().getRealSize(p);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            p.x = metrics.widthPixels;
            p.y = metrics.heightPixels;
        }

        return p;
    }

    /**
     * Makes the system bars hide and lets content draw under them; on API 18 and lower it does
     * nothing.
     */
    @TargetApi(19)
    private void hideSystemUI() {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        if (Build.VERSION.SDK_INT > 18) {
            root.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            );
        }
    }

    /**
     * Converts dp to pixels with rounding, scaled by scaleFactor; for example, density 2 and scale
     * 0.84375 give 12 dp = (int)(20.25 + 0.5) = 20 px.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density * scaleFactor;
        return (int) (dpValue * scale + 0.5f);
    }

    public void LaunchApp(String sPackageName) {
        // exitCrossPromo clears mActivity, so the activity is taken back from the view's context.
        if (null == mActivity)
            mActivity = (Activity)getContext();
        // Tapping the icon of the app already running just closes the promotion screen.
        if (mActivity.getPackageName().equals( sPackageName )) {
            exitCrossPromo();
            return;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = mActivity.getPackageManager().getPackageInfo(sPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (null == packageInfo) {
            try {
                // If the exact package is not installed, the same name with "free" appended is
                // tried.
                packageInfo = mActivity.getPackageManager().getPackageInfo(sPackageName + "free", 0);
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        if (packageInfo != null) {
            Intent intentToResolve = new Intent(Intent.ACTION_MAIN, null);
            intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
            intentToResolve.setPackage(packageInfo.packageName);
            PackageManager pm = mActivity.getPackageManager();
            List<ResolveInfo> ris = pm.queryIntentActivities(intentToResolve, 0);
            // Takes the first launcher activity found; if the package has none, nothing is
            // launched.
            ResolveInfo resolveInfo = ris.isEmpty() ? null : ris.iterator().next();
            if (resolveInfo != null) {
                final String packageName = resolveInfo.activityInfo.packageName;
                final String className = resolveInfo.activityInfo.name;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // Starting from an activity context, NEW_TASK opens the other app in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                ComponentName cn = new ComponentName(packageName, className);

                intent.setComponent(cn);
                mActivity.startActivity(intent);
            }
        } else {
            // Only when neither package name is installed does the user get sent to a store page
            // for the original name.
            SearchAppOnStore(sPackageName);
        }
    }

    /**
     * Tries the store app's URI scheme first, then the store's web URL in any browser, and shows a
     * dialog only when neither can be handled.
     */
    protected void SearchAppOnStore(String sPackageName) {
        try{
            mActivity.startActivity
                    (new Intent(Intent.ACTION_VIEW, Uri.parse("" +
                            ((DDMActivity.isAmazon ) ? "amzn://apps/android?p=" : "market://details?id=" ) + sPackageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                mActivity.startActivity
                        (new Intent(Intent.ACTION_VIEW,
                                Uri.parse(((DDMActivity.isAmazon) ?
                                        "http://www.amazon.com/gp/mas/dl/android?p=" :
                                        "http://play.google.com/store/apps/details?id=") + sPackageName)));
            } catch (ActivityNotFoundException anfe2) {
                // Picking the single "OK" item dismisses the list dialog, and its listener does
                // nothing else.
                String[] arrString = new String[] { "OK" };
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity).setTitle("Please make sure you have play store installed")
                        .setIcon(R.drawable.ic_launcher).setItems(arrString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                AlertDialog dlg = alert.create();

                dlg.show();
            }
        }
    }

    /**
     * Inside CrossPromoActivity the activity is finished and the reference dropped; otherwise
     * DDMActivity removes the promo scene.
     */
    void exitCrossPromo() {
        if (null != mActivity && (mActivity instanceof CrossPromoActivity)) {
            mActivity.finish();
            mActivity = null;
        } else
            DDMActivity.sInstance.exitCrossPromoScene();
    }

    String getCrossPromoTitle()
    {
        return "Our Apps";
    }
}
