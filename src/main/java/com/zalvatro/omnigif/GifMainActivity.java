/*
 * Drawer-based host that swaps BaseGifFragment pages into the content area and routes the two
 * floating buttons and back presses to the current page. It also runs a two-step feedback and
 * rating prompt. Menu items map to pages, or start the settings or about screens. showFragment
 * keeps currentFragment and its current-page flag in step. resetFeedbackPrompt clears the shared
 * static flag and the exit snackbar. On Android Q and later, a gesture-exclusion rectangle over
 * the drawer handle is refreshed on resume and on configuration changes.
 */
package com.zalvatro.omnigif;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvatro.omnigif.localbrowse.GifContentGalleryFragment;
import com.zalvatro.omnigif.localbrowse.GifFavouriteGalleryFragment;
import com.zalvatro.omnigif.localbrowse.GifFileExplorerFragment;
import com.zalvatro.omnigif.localbrowse.GifPhotoGalleryFragment;
import com.zalvatro.omnigif.localbrowse.GifPrivateGalleryFragment;
import com.zalvatro.omnigif.localbrowse.GifSectionsGridFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import app.download.Analytics;
import app.download.DialogUtils;
import app.download.FileUtils;

import java.io.File;
import java.util.Collections;

public class GifMainActivity extends LicenseCheckActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so it survives across instances. It is set in onCreate from
     * OmniApp.shouldShowFeedbackAction and cleared by resetFeedbackPrompt. It decides whether a
     * newly built exit snackbar gets the feedback action.
     */
    private static boolean feedbackEnabled;
    /**
     * Incremented by every construction and decremented in finalize, so it counts instances that
     * have not yet been finalized.
     */
    public static int instanceCount2 = 0;

    public GifMainActivity() {
        super();
        instanceCount2++;
    }

    protected DrawerLayout drawerLayout;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

    private NavigationView navigationView;
    private TextView feedbackText;

    private FloatingActionButton primaryFab;
    protected FloatingActionButton secondaryFab;

    protected Snackbar exitSnackbar;

    /**
     * Only showFragment assigns this. It stays null until the first navigation in onCreate.
     */
    private BaseGifFragment currentFragment;

    private androidx.appcompat.app.AlertDialog feedbackDialog;
    private Button dialogNegativeButton;
    private Button dialogPositiveButton;

    /**
     * Container that receives fragments and anchors the exit snackbar and the gesture-exclusion
     * rectangle.
     */
    private View contentView;
    //region // Exit triggers

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shared by the drawer header feedback text and the exit snackbar action.
     */
    private View.OnClickListener triggerListener = v -> showFeedbackDialog();

    private void showFeedbackDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        //设置提示的消息
        builder.setMessage(StringResourceIds.feedback_dialog_confirm_enjoy);
        // Passing a listener, even an empty one, makes the dialog create this button so getButton
        // can return it after show().
        builder.setNegativeButton(StringResourceIds.feedback_dialog_not_really,
                (dialog, which) -> {
                });
        builder.setPositiveButton(StringResourceIds.feedback_dialog_yes,
                (dialog, which) -> {
                });
        //显示对话框
        feedbackDialog = builder.create();
        feedbackDialog.show();
        //通过对话框拿到引用再修改监听器
        //必须在show()方法执行之后才能调用对话框的getButton方法

        dialogNegativeButton = feedbackDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE);
        dialogNegativeButton.setTextColor(Color.GRAY);
        // Setting the button's own click listener replaces the dialog's default handler. The
        // dialog then stays open, so the next question can be shown in place.
        dialogNegativeButton.setOnClickListener(askFeedbackListener);

        dialogPositiveButton = feedbackDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
        dialogPositiveButton.setOnClickListener(askRateListener);

    }

    /**
     * Ends the flow from the second step: closes the dialog and clears the prompt.
     */
    private View.OnClickListener noThanksListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            feedbackDialog.dismiss();
            resetFeedbackPrompt();
        }
    };

    /**
     * "Not really" answer: turns the dialog into a feedback request and logs the choice as 0. The
     * prompt is cleared right away, so it is not offered again even if the user declines here.
     */
    private View.OnClickListener askFeedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            feedbackDialog.setMessage(getString(StringResourceIds.feedback_dialog_ask_feedback));

            dialogNegativeButton.setText(StringResourceIds.feedback_dialog_no_thanks);
            dialogNegativeButton.setOnClickListener(noThanksListener);
            dialogPositiveButton.setText(StringResourceIds.feedback_dialog_ok_sure);
            dialogPositiveButton.setOnClickListener(sendEmailListener);
            Analytics.logEvent("OmniGifFeedBack", "IfLikeOmniGif", "UserChoice",0L);
            resetFeedbackPrompt();

        }
    };

    /**
     * "Yes" answer: turns the dialog into a rating request and logs the choice as 1. It raises the
     * safety score instead of clearing the prompt; the reset happens only once a rating choice is
     * made.
     */
    private View.OnClickListener askRateListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

            feedbackDialog.setMessage(getString(StringResourceIds.feedback_dialog_ask_rate));

            dialogNegativeButton.setText(StringResourceIds.feedback_dialog_no_thanks);
            dialogNegativeButton.setOnClickListener(noThanksListener);
            dialogPositiveButton.setText(StringResourceIds.feedback_dialog_ok_sure);
            dialogPositiveButton.setOnClickListener(rateAppListener);
            Analytics.logEvent("OmniGifFeedBack", "IfLikeOmniGif", "UserChoice",1L);
            OmniApp.increaseFeedbackSafetyScore();

        }
    };

    private View.OnClickListener sendEmailListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

            // ACTION_SENDTO with a mailto URI limits handlers to email apps.
            Intent i = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "feedback@mail.example", null));
            i.putExtra(Intent.EXTRA_SUBJECT, "Some Feedback From User");
            i.putExtra(Intent.EXTRA_TEXT, "Write your feedback here.");
            // startActivity throws when no app can handle the intent. Catching it lets the dialog
            // still close, and the event is logged only on success.
            try {
                startActivity(i);
                Analytics.logEvent("OmniGifFeedBack", "Feedback","SendEmail", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No reset here, because askFeedbackListener already cleared the prompt before this
            // button was wired.
            feedbackDialog.dismiss();
        }
    };

    private View.OnClickListener rateAppListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // market: URI for this app's own package name.
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            try {
                startActivity(intent);
                Analytics.logEvent("OmniGifFeedBack","Rate","GotoPlayStore", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            feedbackDialog.dismiss();


            // Rating is recorded as done before the prompt is cleared.
            OmniApp.setAppRatingDone();

            resetFeedbackPrompt();

        }
    };



    /**
     * Nulling exitSnackbar makes the next back press build a fresh snackbar, which then omits the
     * feedback action because feedbackEnabled is now false.
     */
    private void resetFeedbackPrompt() {
        OmniApp.resetFeedbackSafetyScore();
        feedbackEnabled = false;
        feedbackText.setVisibility(View.INVISIBLE);
        if (exitSnackbar != null) {

            exitSnackbar.dismiss();
            exitSnackbar = null;
        }
    }

    //endregion //

    @Override
    public void setLoadingState(boolean isLoading) {
        // While loading, the drawer is locked closed, so the user cannot open it to pick another
        // page.
        this.drawerLayout.setDrawerLockMode(
                isLoading ?
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                        DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Close the navigation drawer when an item is selected.
        drawerLayout.closeDrawer(Gravity.START);

        // Returning true makes NavigationView show the item as checked; false leaves it unchecked.
        return selectNavigationItem(item);

    }

    /**
     * The first four pages store a navigation source of 0 to 3. onCreate reads this back as a menu
     * position, so these numbers must match the items' order in the menu. The other items store
     * nothing and are not restored on the next launch.
     */
    private boolean selectNavigationItem(MenuItem item) {

        final int itemIdx = item.getItemId();

        if (itemIdx == ViewIds.nav_internet_explore) {

            OmniApp.setNavigationSource(0);
            showFragment(GifWebsiteExploreFragment.class);
            return true;

        }

        if (itemIdx == ViewIds.nav_files) {

            OmniApp.setNavigationSource(1);
            showFragment(GifFileExplorerFragment.class);
            return true;

        }

        if (itemIdx == ViewIds.nav_gallery) {

            OmniApp.setNavigationSource(2);
            showFragment(GifContentGalleryFragment.class);
            return true;

        }

        if (itemIdx == ViewIds.nav_photo_gallery) {

            OmniApp.setNavigationSource(3);
            showFragment(GifPhotoGalleryFragment.class);
            return true;

        }

        if (itemIdx == ViewIds.nav_favorites) {

            showFragment(GifFavouriteGalleryFragment.class);
            return true;

        }

        if (itemIdx == ViewIds.nav_private) {
            showFragment(GifPrivateGalleryFragment.class);
            return true;
        }

        if (item.getItemId() == ViewIds.nav_merge) {
            showFragment(GifMergeFragment.class);
            return true;
        }

        if (item.getItemId() == ViewIds.nav_edit_frames) {

            showFragment(GifFrameEditFragment.class);

            return true;
        }

        if (itemIdx == ViewIds.nav_settings) {

            Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
            // Request code 1000 is matched in onActivityResult.
            startActivityForResult(i, 1000);
            return true;

        }

        if (itemIdx == ViewIds.nav_about) {
            Intent intent = new Intent(this, GifAboutActivity.class);
            startActivity(intent);
            return true;
        }

        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        instanceCount2--;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1000 for settings activity
        if (1000 == requestCode) {
            // Result 1001 restarts this screen with the same intent. overridePendingTransition(0,
            // 0) around finish and start suppresses both animations.
            if (1001 == resultCode) {
                overridePendingTransition(0, 0);
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
            }
            else if (1002 == resultCode) {
                if (currentFragment instanceof GifSectionsGridFragment) {
                    ((GifSectionsGridFragment)currentFragment).forceReload();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // Try close the drawer first.
        DrawerLayout drawer = (DrawerLayout) findViewById(ViewIds.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        if (currentFragment == null) {
            super.onBackPressed();
            return;
        }

        // If fragment can go back, consume the pressed.
        if (currentFragment.canGoBack()) {
            return;
        }

        // If we cannot go back, return to the checked navigation item.
        // Do not go back until navigate back to some tab if possible.
        final MenuItem checked = navigationView.getCheckedItem();
        if (checked != null) {

            final int checkedItemId = checked.getItemId();

            if ((currentFragment instanceof GifFrameEditFragment
                        && checkedItemId != ViewIds.nav_edit_frames)
                    || (currentFragment instanceof GifMergeFragment
                            && checkedItemId != ViewIds.nav_merge ) ) {

                selectNavigationItem(checked);
                return;
            }
        }

        // Double-confirm exit: the first press shows the snackbar, and a press while it is shown
        // dismisses it and leaves.
        if (OmniApp.isExitDoubleConfirm()) {
            if (this.exitSnackbar == null) {

                this.exitSnackbar = OmniApp.makeSnackbarFromResource(
                        contentView, StringResourceIds.click_again_exit_toast, false);
                if (feedbackEnabled) {
                    this.exitSnackbar.setActionTextColor(getResources().getColor(ColorRes.colorLight200));
                    this.exitSnackbar.setAction(Html.fromHtml(getString(StringResourceIds.feedback_dialog_trigger)), triggerListener);
                }
                this.exitSnackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Cleared on any dismissal, including timeout, so a later press builds a
                        // new snackbar and re-reads feedbackEnabled.
                        GifMainActivity.this.exitSnackbar = null;
                    }
                });
            }

            if (!this.exitSnackbar.isShown()) {
                this.exitSnackbar.show();
            }
            else {
                this.exitSnackbar.dismiss();
                super.onBackPressed();
            }
        } else {

            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGestureExclusion();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Lets the layout extend behind the navigation bar.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        }

        setContentView(LayoutIds.material_activity_main);

        contentView = findViewById(ViewIds.content_main);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        this.navigationView = (NavigationView) findViewById(ViewIds.nav_view);
        this.drawerLayout = (DrawerLayout) findViewById(ViewIds.drawer_layout);

        this.drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this, drawerLayout, toolbar, StringResourceIds.drawer_open, StringResourceIds.drawer_close);

        drawerLayout.addDrawerListener(drawerToggle);
        // Brings the toolbar's drawer icon in line with the drawer's current open state.
        drawerToggle.syncState();

        this.primaryFab = (FloatingActionButton)findViewById(ViewIds.primary_fab);
        // The primary button forwards to the page's onPageShown and the secondary to onPageHidden.
        // Both do nothing before a page exists.
        this.primaryFab.setOnClickListener((v)->{
            if (currentFragment != null) {
                currentFragment.onPageShown();
            }
        });

        this.secondaryFab = (FloatingActionButton)findViewById(ViewIds.secondary_fab);
        this.secondaryFab.setOnClickListener((v)->{
            if (currentFragment != null) {
                currentFragment.onPageHidden();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Determine height of status bar.
            int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
            final int statusBarHeight =
                    (identifier > 0) ? getResources().getDimensionPixelSize(identifier) : 0;

            final View headerView = navigationView.getHeaderView(0);

            // The header grows by the status bar height, and the spacer takes exactly that height.
            // For example, a 24 px bar and a 160 px header give a 184 px header.
            headerView.findViewById(ViewIds.navi_header_layout).setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimension(
                                    DimenResources.nav_header_height) + statusBarHeight));

            headerView.findViewById(ViewIds.navi_header_statusbar_spacer).setLayoutParams(
                    new android.widget.RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            statusBarHeight)
            );
        }

        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons in their own colors.
        navigationView.setItemIconTintList(null);

        this.feedbackText = (TextView) navigationView.getHeaderView(0).findViewById(ViewIds.feedback_text);

        // The score is raised for this launch before asking whether the feedback action should
        // show.
        OmniApp.increaseFeedbackSafetyScore();
        feedbackEnabled = OmniApp.shouldShowFeedbackAction();

        if (!feedbackEnabled) {
            feedbackText.setVisibility(View.INVISIBLE);
        } else {
            feedbackText.setOnClickListener(triggerListener);
        }

        // getItem takes a menu position, so the stored source must be a valid index.
        final MenuItem item =
                navigationView.getMenu().getItem(OmniApp.getNavigationSource());

        item.setChecked(true);
        selectNavigationItem(item);


        // The drawer opens briefly and closes after 1500 ms.
        drawerLayout.openDrawer(Gravity.START);
        drawerLayout.postDelayed(()->drawerLayout.closeDrawer(Gravity.START), 1500);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The gesture-exclusion helper view is shown only where updateGestureExclusion does
            // any work.
            findViewById(ViewIds.system_gesture_exclusion_helper).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate.
        drawerLayout.removeDrawerListener(drawerToggle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateGestureExclusion();
    }

    private void updateGestureExclusion() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        // The 200 ms delay lets the drag indicator be laid out first. The rectangle spans from x =
        // 0 to the indicator's right edge, between its top and bottom, so edge swipes there reach
        // the drawer instead of system back.
        contentView.postDelayed( ()->{

            final View drawerIndicator = findViewById(ViewIds.drawer_drag_indicator);
            contentView.setSystemGestureExclusionRects(Collections.singletonList(
                    new Rect(0, drawerIndicator.getTop(),
                            drawerIndicator.getRight(), drawerIndicator.getBottom())
                    ));
        }, 200);
    }

    public void setPrimaryFabIcon(int fabResId) {
        this.primaryFab.setImageResource(fabResId);
    }

    public void setPrimaryFabShown(boolean show) {

        if (show) {
            primaryFab.show();
        } else {
            primaryFab.hide();
        }
    }

    public void setSecondaryFabIcon(int fabResId) {
        this.secondaryFab.setImageResource(fabResId);
    }

    public void setSecondaryFabShown(boolean show) {

        if (show) {
            secondaryFab.show();
        } else {
            secondaryFab.hide();
        }
    }

    /**
     * Showing the class that is already current is a no-op, so repeated selections do not recreate
     * the page.
     */
    public void showFragment(Class fragmentClass) {

        if (currentFragment != null && currentFragment.getClass().equals(fragmentClass)) {
            return;
        }

        final androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The fragment factory needs a no-argument constructor, and the cast requires a
        // BaseGifFragment subclass.
        BaseGifFragment fragment = (BaseGifFragment)getSupportFragmentManager().
                getFragmentFactory().instantiate(getClassLoader(), fragmentClass.getName());

        fragment.setHasOptionsMenu(true);

        transaction.replace(ViewIds.content_main, fragment);

        // The old page stops being the current page and the new one becomes it right after the
        // transaction is committed.
        transaction.commitAllowingStateLoss();

        if (currentFragment != null) {
            currentFragment.setCurrentPage(false);
        }

        currentFragment = fragment;

        currentFragment.setCurrentPage(true);
    }

    /**
     * Non-GIF paths only show an error. A GIF is cached as a one-element array for the frame-edit
     * page class supplied by OmniApp.
     */
    public void openFile(String path) {

        File file = new File(path);

        if (FileUtils.isGifFile(file)) {
            OmniApp.setCachedFiles(new File[] { file});
            showFragment(OmniApp.getInstance().getFrameEditFragmentClass());
        } else {
            DialogUtils.showError(
                    drawerLayout.getContext(),
                    StringResourceIds.error,
                    StringResourceIds.error_only_support_gif);
        }
    }

    /**
     * Checks the files on a background thread while a progress dialog shows. Results go back
     * through drawerLayout.post, because dialogs and fragment transactions must run on the main
     * thread. onDone runs only when every file is a GIF.
     */
    public void mergeGifFiles(final File[] files, final Runnable onDone) {

        final androidx.appcompat.app.AlertDialog progressDialog = DialogUtils.showProgress(
                this, StringResourceIds.gif_merge_checking_files);
        new Thread(){
            @Override
            public void run() {

                try {
                    // The fixed one-second pause keeps the progress dialog visible at least that
                    // long before the check.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (FileUtils.allAreGifs(files)) {

                    drawerLayout.post(() ->{
                        progressDialog.dismiss();
                        // Files are cached before showFragment, since the merge page is created
                        // inside that call.
                        OmniApp.setCachedFiles(files);
                        showFragment(GifMergeFragment.class);
                        onDone.run();
                    });

                } else {
                    drawerLayout.post(() ->{
                        progressDialog.dismiss();
                        DialogUtils.showError(
                                drawerLayout.getContext(),
                                StringResourceIds.error,
                                StringResourceIds.error_only_support_gif);
                    });
                }
            }
        }.start();
    }
}
