/*
 * The app's main screen: a navigation drawer over a single content container (R.id.container)
 * whose fragment is swapped by drawer selections and by storefront events from the app bus. Drawer
 * items 14 and 15 open ActWebBrowser with a URL instead of swapping fragments. At creation it
 * reads the storefront mode from resources, parses notification extras from the launch intent into
 * openIssueID, and wires the drawer fragment declared in the layout. It listens to the bus only
 * between onResume and onPause. Back first closes the drawer, then returns to the drawer's first
 * item, and only then leaves.
 */
package io.valralor.android.dev;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;

import com.facebook.FacebookSdk;
import com.squareup.otto.Subscribe;

import io.valralor.android.dev.about.FragAbout;
import io.valralor.android.dev.drawer.FragNavigationDrawer;
import io.valralor.android.dev.events.EventStorefront;
import io.valralor.android.dev.events.EventStorefrontWebview;
import io.valralor.android.dev.help.FragHelp;
import io.valralor.android.dev.sectionMoments.FragSectionMoments;
import io.valralor.android.dev.settings.FragSettings;
import io.valralor.android.dev.storefront.Entities.EntityFilterItem;
import io.valralor.android.dev.storefront.FragStorefront;
import io.valralor.android.dev.storefront.FragStorefrontMoments;
import io.valralor.android.dev.storefront.FragStorefrontWebview;
import io.valralor.android.dev.user.FragUser;
import io.valralor.android.dev.webBrowser.ActWebBrowser;
import io.valralor.android.mwDev.R;

/**
 * Implements every hosted fragment's interaction callback so those fragments can attach here; most
 * of these callbacks are empty below.
 */
public class ActMain extends CustomActivity implements FragNavigationDrawer.NavigationDrawerCallbacks,
                                                        FragStorefront.OnFragmentInteractionListener,
                                                        FragStorefrontMoments.OnHomeFragmentInteractionListener,
                                                        FragSectionMoments.OnWebFragmentInteractionListener,
                                                        FragSettings.OnFragmentInteractionListener,
                                                        FragUser.OnFragmentInteractionListener,
                                                        FragHelp.OnFragmentInteractionListener,
                                                        FragAbout.OnFragmentInteractionListener {

    private static final String TAG = "ActMain";

    private FragNavigationDrawer mNavigationDrawerFragment;
    private CharSequence mTitle;

    private FragmentManager frgManager;

    public String  filterJSON;
    public EntityFilterItem[] filters;

    /**
     * Read once in onCreate: 1 shows FragStorefront, 2 shows FragStorefrontWebview, and any other
     * value shows FragStorefrontMoments (item 10 below). loadStorefront also checks it.
     */
    public int storefrontType;
    public boolean multiIssue = false;

    /**
     * Stays -1 unless the launch intent has notificationType "issue", in which case it holds the
     * parsed "udid" extra.
     */
    public int openIssueID = -1;


    //--------------------------------------- LIFECYCLE -----------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any drawer callback can branch on it.
        storefrontType = getResources().getInteger(R.integer.storefront_type);

        // Runs before the content view exists and reads only the intent that created the activity.
        checkIfNotification();

        setContentView(R.layout.activity_main);

        // The drawer fragment is declared in activity_main, so this lookup only succeeds after
        // setContentView.
        mNavigationDrawerFragment = (FragNavigationDrawer) getFrgManager().findFragmentById(R.id.navigation_drawer);
        // getAppName compares against App's locale, which App.onCreate has already set.
        mTitle = App.getAppName();

        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        FacebookSdk.sdkInitialize(getApplicationContext());
    }


    /**
     * Check if activity is launched by clicking on a notification
     * If so, get parameters
     */
    private void checkIfNotification(){
        // Null when the intent carries no extras, for example a plain launch.
        Bundle extra = getIntent().getExtras();

        if (extra != null) {
            // check if data is present

            if (extra.containsKey("notificationType")) {

                // if yes, get notification data
                String notificationType = extra.getString("notificationType");

                Log.e(TAG, "notification type: " + notificationType);

                if (notificationType.equals("issue")) {
                    // The "udid" value must be a decimal integer string. A non-numeric or missing
                    // value makes Integer.parseInt throw NumberFormatException out of onCreate.
                    openIssueID = Integer.parseInt(extra.getString("udid"));
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Later getIntent() calls return this intent. checkIfNotification is not rerun here, so
        // openIssueID keeps the value from the first launch.
        setIntent(intent);
        
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Lazily caches the support FragmentManager so every call works on the same instance.
     */
    public FragmentManager getFrgManager() {

        if (frgManager == null)
            frgManager = getSupportFragmentManager();

        return frgManager;
    }


    @Override
    public void onNavigationDrawerItemSelected(int itemId) {

        // Clears the whole back stack, including a storefront pushed in webview mode, before any
        // new fragment replaces the container.
        if(getFrgManager().getBackStackEntryCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the immediate
            // variant finishes before the switch below commits.
            getFrgManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFrgManager().beginTransaction().commit();
        }

        // Only items 10 to 15 act. Any other item still clears the back stack but leaves
        // the current fragment and title.
        switch (itemId) {
            case 10:
                mTitle = getString(R.string.drawer_store);

                if (storefrontType == 1)
                    loadStorefront();
                else if (storefrontType == 2)
                    loadStorefrontWebview();
                else
                    loadStorefrontMoments();

                break;
            case 11:
                mTitle = getString(R.string.drawer_user);
                loadUser();
                break;
            case 12:
                mTitle = getString(R.string.drawer_settings);
                loadSettings();
                break;
            case 13:
                mTitle = getString(R.string.drawer_help);
                loadHelp();
                break;
            case 14:
                // Example: with locale "sr" this opens the configured terms URL with "?lang=sr"
                // appended. mTitle is left unchanged because the page opens in a separate
                // activity.
                loadURL(getResources().getString(R.string.drawer_terms_url) + "?lang=" + App.getLocale());
                break;
            case 15:
                loadURL(getResources().getString(R.string.drawer_about_url) + "?lang=" + App.getLocale());
                break;

        }

    }

    public void  loadStorefrontMoments() {
        try {

            Fragment frag = new FragStorefrontMoments();

            FragmentTransaction trans = getFrgManager().beginTransaction();
            // replace removes whatever fragment is in the container. The tag lets the fragment be
            // found later by name.
            trans.replace(R.id.container, frag, "storefrontMoments");
            trans.commit();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    public void  loadStorefrontWebview() {
        try {

            Fragment frag = new FragStorefrontWebview();

            FragmentTransaction trans = getFrgManager().beginTransaction();
            trans.replace(R.id.container, frag, "storefrontWebview");
            trans.commit();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    public void  loadStorefront() {
        try {
            Fragment frag = new FragStorefront();

            FragmentTransaction trans = getFrgManager().beginTransaction();
            // Only in webview mode is the native storefront pushed onto the back stack with a
            // fade, so Back pops to the previous container content. The other modes replace with
            // no history.
            if (storefrontType == 2) {
                trans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                trans.addToBackStack(null);
            }
            trans.replace(R.id.container, frag, "storefront");
            trans.commit();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void  onStorefrontItemInteraction(String id) {}


    public void   loadUser() {
        try {
            Fragment frag = new FragUser();

            FragmentTransaction trans = getFrgManager().beginTransaction();
            trans.replace(R.id.container, frag, "user");
            trans.commit();
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    private void   loadSettings() {
        try {
            Fragment frag = new FragSettings();

            FragmentTransaction trans = getFrgManager().beginTransaction();
            trans.replace(R.id.container, frag, "settings");
            trans.commit();
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    private void   loadHelp() {
        try {
            Fragment frag = new FragHelp();

            FragmentTransaction trans = getFrgManager().beginTransaction();
            trans.replace(R.id.container, frag, "help");
            trans.commit();
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void   loadAbout() {
        try {
            Fragment frag = new FragAbout();

            FragmentTransaction trans = getFrgManager().beginTransaction();
            trans.replace(R.id.container, frag, "about");
            trans.commit();
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    @Override
    public void onHelpInteraction(Uri uri) {

    }


    private void loadURL(String url) {

        Intent intent = new Intent(this, ActWebBrowser.class);
        // The target page travels to ActWebBrowser as the "url" extra.
        intent.putExtra("url", url);
        startActivity(intent);

    }


    @Override
    public void onFragmentInteraction(Uri uri) {
        //you can leave it empty
    }

    @Override
    public void onWebFragmentInteraction(Uri uri) {
        //you can leave it empty
    }

    @Override
    public void onSettingsInteraction(Uri uri) {

    }


    /**
     * Puts the title from the last drawer selection (or the app name) back on the action bar.
     */
    private void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is closed this returns true without adding menu items, so only the
        // restored title shows. When the drawer is open, the default handling runs.
        if (!mNavigationDrawerFragment.isDrawerOpen(Gravity.LEFT)) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar();
            return true;
        }
        else
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {

        // Back runs in three stages: close an open drawer, else switch to the first drawer item,
        // else default behaviour.
        if (mNavigationDrawerFragment.isDrawerOpen(Gravity.LEFT)) {
            mNavigationDrawerFragment.closeDrawer();
            return;
        }

        if (! mNavigationDrawerFragment.isFirstItemSelected()) {

            // if fragment is not storefront, open storefront
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(getString(R.string.drawer_store));
            // The title is set directly above, because this selection path is driven by the drawer
            // fragment rather than by the title code in onNavigationDrawerItemSelected.
            mNavigationDrawerFragment.selectFirstItem();

            return;
        }

        super.onBackPressed();
    }


    @Override
    protected void onResume() {
        super.onResume();
        
        // Registering here and unregistering in onPause means bus events posted while the activity
        // is paused or stopped are not delivered to it.
        App.bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        App.bus.unregister(this);
    }

    @Subscribe
    public void handleEventStorefront(EventStorefront event) {
        // Always loads the native storefront in the container, whatever the drawer currently
        // shows.
        loadStorefront();
    }


    @Subscribe
    public void handleEventStorefrontWebview(EventStorefrontWebview event) {
        loadStorefrontWebview();
    }

}
