/*
 * Builds a tabbed page of storefront sections fetched from the backend. onCreate gets the shared
 * Downloader, creates the adapter and at once queues a GET for the menu list, so the request runs
 * while the views are still being built. The Volley callback parses the JSON-RPC result with Gson
 * and hands its items to that same adapter, which initPager later binds to the pager in
 * onCreateView. Since both paths share the one adapter created first, the reply can land before or
 * after the views exist without needing a view reference. The host activity must implement the
 * nested listener interface, which onAttach enforces.
 */
package io.valralor.android.dev.storefront;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.LockableViewPager;
import io.valralor.android.dev.storefront.EntitiesMoments.Sections;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.mwDev.R;

// Activities containing this fragment MUST implement the
// {@link OnHomeFragmentInteractionListener} interface

public class FragStorefrontMoments extends Fragment {

    private static final String TAG = "FragStorefrontMoments";

    private OnHomeFragmentInteractionListener mListener;

    private LockableViewPager mViewPager;
    private TabLayout tabLayout;

    /**
     * Created in onCreate before the request is sent, so parseSections never finds it null;
     * initPager binds the pager to this same instance.
     */
    private AdapterStorefrontMoments adapter;

    private Downloader downloader;



    /**
     * The arguments Bundle is empty and nothing in this class reads it.
     */
    public static FragStorefrontMoments newInstance() {
        FragStorefrontMoments fragment = new FragStorefrontMoments();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragStorefrontMoments() {
        // Required empty public constructor
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get references to stuff:
        downloader = Downloader.getInstance(getActivity().getApplicationContext());

        // init stuff:
        adapter = new AdapterStorefrontMoments(getChildFragmentManager());

        // Query server:
        getSections();

    }



    /**
     * Queues the menu-list request; the answer arrives later on Volley's callback, not as a return
     * value. A JSON-RPC reply with a null result counts as a server error and becomes a long Toast
     * built from its error code, while transport failures only reach the log.
     */
    public void getSections(){

        // No separator is inserted, so the url_backend string must already end where the method
        // name can follow; with locale de the tail is getMenuList?lang=de.
        String url = getResources().getString(R.string.url_backend) + "getMenuList?lang="+ App.getLocale();

        Log.e(TAG, "url: " + url);

        ProtectedRequest req = new ProtectedRequest<>(url, Request.Method.GET, null, null,
                new Response.Listener<EntityJsonRpcResponse>()
                {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        if(null == response.result) {
                            // Uses the application context, which does not need this fragment to
                            // still be attached when the reply arrives.
                            Toast.makeText(App.getContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                        } else {
                            parseSections(response.result);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "error DL menuList: " + CommError.volleyErrorToString(error));
                    }
                });

        downloader.add(req);

    }


    /**
     * Maps the result onto Sections and replaces the adapter's items. Any parse failure, such as a
     * result whose shape does not match Sections, is caught and logged, and the adapter is not
     * updated.
     */
    private void parseSections(JsonElement je){

        try {
            Gson gson = new Gson();

            Sections sections = gson.fromJson(je, Sections.class);

            // Gson returns null for a JSON null result, so this guard skips the update instead of
            // failing.
            if (sections != null) {

                adapter.setItems(sections.items);

            }

        } catch(Exception e){
            Log.e(TAG, "parse sections error: " + e.toString() + " " + e.getLocalizedMessage()+ " " + e.getStackTrace().toString());
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // get view references:
        mViewPager = (LockableViewPager) rootView.findViewById(R.id.page_container);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        // With swiping locked, pages change only through the tabs or from code.
        mViewPager.setSwipeLocked(true);

        // init stuff:
        initPager();

        return rootView;
    }



    /**
     * Attach the sections adapter to the view pager and set up tabLayout
     */
    private void initPager() {

        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);

        mViewPager.setAdapter(adapter);

        // Comes after setAdapter because the tabs take their titles from the adapter's pages.
        tabLayout.setupWithViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }




    // Container Activity must implement this interface
    public interface OnHomeFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }



    /**
     * Forwards to the host only while attached; between onDetach and the next onAttach the call is
     * dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host lacks the interface, rather than at the first forwarded
        // call.
        if (context instanceof OnHomeFragmentInteractionListener) {
            mListener = (OnHomeFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        mListener = null;
    }

}
