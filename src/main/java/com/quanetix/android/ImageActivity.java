package com.quanetix.android;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;

/**
 * Shows the image that `image_link_info` names ({prefix, catCode, name}, as BundleImage.processImageUrl
 * gives it), written out from its category; a message when there is no such image.
 */
public class ImageActivity extends UBActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_rl);
        String[] info = getIntent().getStringArrayExtra(IntentExtraField.image_link_info.name());
        ContentImage image = null;
        StringBuilder error = new StringBuilder();
        try {
            if (info != null && info.length == 3)
                image = ResourceBundle.getResourceBundle(this, Integer.parseInt(info[1])).createImage(this, info[0], info[1], info[2], error);
        } catch (NumberFormatException e) {
            error.append(e.getMessage());
        }
        if (image != null) {
            ((ImageView) findViewById(R.id.image_iv)).setImageBitmap(BitmapFactory.decodeFile(image.getFullFileName(this)));
            setTitle(info[2]);
        } else {
            TextView errorTV = (TextView) findViewById(R.id.image_error_tv);
            errorTV.setText(getString(R.string.image_not_available) + " " + error);
            errorTV.setVisibility(View.VISIBLE);
        }
    }
}
