/*
 * Builds the sign-in screen inside the given view group and flips its ViewFlipper between child 0,
 * shown at start, and child 1, which a tap on the get-started text shows together with a web view
 * of the server's sign-in page. Child 0 holds a four-page slideshow pager tied to a circle
 * indicator. setup must run before goBack, because setup creates the web view and finds the back
 * arrow that goBack uses. When the web view's reply has status 1 and a non-empty customer_key, the
 * key is stored in the properties and saved, and message 0 is sent to the caller's handler.
 */
package com.quanetix.android.medline;

import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SignInWebView;
import com.quanetix.android.view.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class MedlSignIn {

    /**
     * Created in setup. goBack reads its view to find the web view, so goBack depends on setup
     * having run.
     */
    private SignInWebView siwv;
    /**
     * Back arrow from the action bar's custom view. It is shown only while flipper child 1 is
     * displayed.
     */
    private ImageView backArrowIV;
    private ViewGroup vg;

    public MedlSignIn(ViewGroup vg) {
        this.vg = vg;
    }

    /**
     * Wires the action bar back arrow, the slideshow pager, the get-started tap and the sign-in
     * web view. The handler is called only after a successful sign-in.
     */
    public void setup(final UBActivity activity, FragmentManager fm, final Handler signInHandler) {
        ActionBar ab = activity.getSupportActionBar();
        MedlSearchContainer.setUpMedlineActionBar(activity, ab, true, null);

        backArrowIV = (ImageView)ab.getCustomView().findViewById(R.id.back_button_iv);
        // Starts hidden because the flipper starts on child 0, where there is nothing to go back
        // to.
        backArrowIV.setVisibility(View.GONE);
        backArrowIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewFlipper vf = (ViewFlipper)vg.findViewById(R.id.vf);
                vf.setDisplayedChild(0);
                backArrowIV.setVisibility(View.GONE);
            }
        });

        ViewPager vp = (ViewPager)vg.findViewById(R.id.vp);
        CircleIndicator ci = (CircleIndicator)vg.findViewById(R.id.circle_indicator);
        // Positions 0 to 2 give slideshow pages 0 to 2. Position 3, and any other index, gives
        // page 3, and getCount of 4 keeps the pager within 0 to 3.
        FragmentPagerAdapter fpa = new FragmentPagerAdapter(fm) {

            @Override
            public Fragment getItem(int i) {
                MedlSignInSlideShowFrag frag = null;
                switch(i) {
                    case 0:
                        frag = MedlSignInSlideShowFrag.newInstance(MedlSignInSlideShowFrag.FragType.slideshow_page_0);
                        break;
                    case 1:
                        frag = MedlSignInSlideShowFrag.newInstance(MedlSignInSlideShowFrag.FragType.slideshow_page_1);
                        break;
                    case 2:
                        frag = MedlSignInSlideShowFrag.newInstance(MedlSignInSlideShowFrag.FragType.slideshow_page_2);
                        break;
                    default:
                        frag = MedlSignInSlideShowFrag.newInstance(MedlSignInSlideShowFrag.FragType.slideshow_page_3);
                        break;
                }
                return frag;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The cast checks that the fragment the pager supplies is a slideshow fragment.
                return (MedlSignInSlideShowFrag)super.instantiateItem(container, position);
            }


            @Override
            public int getCount() {
                return 4;
            }
        };
        vp.setAdapter(fpa);
        ci.setViewPager(vp);

        TextView tv = (TextView)vg.findViewById(R.id.get_started_tv);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewFlipper vf = (ViewFlipper)vg.findViewById(R.id.vf);
                vf.setDisplayedChild(1);
                backArrowIV.setVisibility(View.VISIBLE);

                int conType = UBActivity.getConnectionType(activity);
                // A connection type of -1 gets the no-connection dialog and a hidden web view. The
                // flipper still moves to child 1, so the user can go back with the arrow.
                if (conType == -1) {
                    UBActivity.showMessageDialog(activity, activity.getString(R.string.no_connection_prime_msg), null);
                    siwv.setWebViewVisibility(View.GONE);
                }
                else {
                    siwv.setWebViewVisibility(View.VISIBLE);
                }
            }
        });

        FrameLayout fl = (FrameLayout)vg.findViewById(R.id.sign_in_wv_fl);
        PropsLoader pl = PropsLoader.getProperties(activity);
        // The callback receives the server's reply as a JSON string in message.obj. It returns
        // false in every branch.
        siwv = new SignInWebView(activity, pl.getBaseUrl(activity) + "apis/medlsignin", new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {

                String json = (String)message.obj;
                int errorCode = message.arg1;

                Log.i("jjj", "json received");

                if (json != null && json.length() > 0) {
                    try {
                        JSONObject jo = new JSONObject(json);
                        // optInt gives 0 when status is absent, so a reply without a status is
                        // treated as a failure.
                        int status = jo.optInt("status");

                        // Check status
                        if (status != 1) {
                            // Uses the server's message if it has one and the local failure text
                            // otherwise. goBack then steps the web view back, or returns to child
                            // 0.
                            String s = jo.optString("message", activity.getString(R.string.medl_create_acct_failure_message));
                            UBActivity.showMessageDialog(activity, s, null);
                            MedlSignIn.this.goBack();

                            return false;
                        }

                        // Save key if success
                        String key = jo.optString("customer_key");
                        // optString gives an empty string when the key is absent. That case shows
                        // a dialog but leaves the user on the sign-in page.
                        if (key == null || key.length() == 0) {
                            UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_invalid_key_message), null);
                            return false;
                        }
                        PropsLoader pl = PropsLoader.getProperties(activity);
                        pl.setCustomerKey(activity, key);
                        pl.save(activity);

                        // Signals success only after the key has been saved.
                        signInHandler.sendEmptyMessage(0);

                    } catch (JSONException e) {
                        UBActivity.showMessageDialog(activity, "Data from server is not proper json.", null);
                    }
                }

                // Empty replies fall through silently with no dialog.
                return false;
            }
        }), 0, false);


        siwv.setIgnorePrevUrlCheck(true);
        fl.addView(siwv.getView());
    }

    /**
     * Returns true when it handled back. On child 1 it steps back through the web view's history,
     * and flips to child 0 and hides the arrow only when there is no history left. Returns false
     * on child 0, so the caller handles back itself.
     */
    public boolean goBack() {
        ViewFlipper vf = (ViewFlipper)vg.findViewById(R.id.vf);
        if (vf.getDisplayedChild() == 1) {
            WebView wv = (WebView)siwv.getView().findViewById(R.id.wv);
            if (wv.canGoBack()) {
                wv.goBack();
            }
            else {
                vf.setDisplayedChild(0);
                backArrowIV.setVisibility(View.GONE);
            }
            return true;
        }
        return  false;
    }
}
