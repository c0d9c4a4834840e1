/*
 * Shows one fixed page of the app tour. It inflates a layout and fills it with the fourth slide's
 * image, title and text, and uses no arguments or state.
 */
package app.dashboard;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrenex.valrt.R;

public class TourSlideFragment extends Fragment {

    public TextView tourTitleTextView, tourContentTextView;
    public ImageView tourImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tour_slide, container,
                false);
        tourTitleTextView = (TextView) view
                .findViewById(R.id.tour_title_textview);
        tourContentTextView = (TextView) view
                .findViewById(R.id.tour_content_textview);
        tourImageView = (ImageView) view
                .findViewById(R.id.tour_image_imageview);
        tourImageView.setImageDrawable(getResources().getDrawable(
                R.drawable.bg_tour_image_four));
        tourTitleTextView.setText(getString(R.string.slide4_title));
        tourContentTextView.setText(getString(R.string.slide4_content));
        // Lets long slide text scroll inside its TextView instead of being cut off.
        tourContentTextView.setMovementMethod(new ScrollingMovementMethod());
        return view;
    }
}
