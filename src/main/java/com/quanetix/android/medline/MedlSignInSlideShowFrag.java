/*
 * Fills one slideshow page with an image and two lines of text chosen by its page type.
 * newInstance stores the type's ordinal in the fragment arguments, and onCreate maps it back to
 * the enum, so the type survives when the fragment is re-created from its arguments. onCreateView
 * then inflates the page layout, centres it, and sets the drawable and texts for that type.
 */
package com.quanetix.android.medline;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;

/*
 * Shows one page (image and accompanying text) of the sign-in slideshow.
 */
public class MedlSignInSlideShowFrag extends Fragment {

    private static final String FRAG_TYPE_PARAM = "fragType";

    /**
     * Stored by ordinal, so reordering these constants changes which page a stored argument maps
     * back to.
     */
    public enum FragType { slideshow_page_0, slideshow_page_1, slideshow_page_2, slideshow_page_3, sign_in_wv }

    private FragType fragType = null;

    public static MedlSignInSlideShowFrag newInstance(FragType fragType) {
        MedlSignInSlideShowFrag fragment = new MedlSignInSlideShowFrag();
        Bundle args = new Bundle();
        // A Bundle cannot hold the enum directly through putInt, so the ordinal is stored. For
        // example, slideshow_page_2 is stored as 2.
        args.putInt(FRAG_TYPE_PARAM, fragType.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // -1 marks a missing argument, and fragType then stays null.
            int ordinal = getArguments().getInt(FRAG_TYPE_PARAM, -1);
            if (ordinal != -1) {
                // Reverses ordinal(), so 2 gives back slideshow_page_2.
                fragType = FragType.values()[ordinal];
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getContext();

        // Inflated with attachToRoot false because the returned view is handed back to the pager.
        LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.prime_sign_in_slide_ll, container, false);
        ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        ImageView iv = (ImageView)ll.findViewById(R.id.iv);
        TextView tv1 = (TextView)ll.findViewById(R.id.tv1);
        TextView tv2 = (TextView)ll.findViewById(R.id.tv2);


        // sign_in_wv has no case, so for that type the views keep the contents they had when
        // inflated.
        switch(fragType) {

            case slideshow_page_0:
                iv.setImageResource(R.drawable.img_medl_slide_search);
                tv1.setText("Prime Access to PubMed\u00ae");
                tv2.setText("Quickly search 25 million journal articles\u2014anytime, anywhere.");
                break;

            case slideshow_page_1:
                iv.setImageResource(R.drawable.img_medl_slide_for_you);
                tv1.setText("Articles chosen For You");
                tv2.setText("Prime delivers relevant articles based on your interests.");
                break;

            case slideshow_page_2:
                iv.setImageResource(R.drawable.img_medl_slide_journals);
                tv1.setText("Follow your Favorite Journals");
                tv2.setText("Browse the latest issues of your favorite journals and be notified the moment they're updated.");
                break;

            case slideshow_page_3:
                iv.setImageResource(R.drawable.img_medl_slide_tags);
                tv1.setText("Organize and Share");
                tv2.setText("Favorites, Tags, and Notes help you organize and share articles with colleagues.");
                break;
        }

        return ll;
    }
}
