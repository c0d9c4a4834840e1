/*
 * Builds the second tour slide from the same layout as the first, loading the slide-two image,
 * title and body text.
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

public class TourSecondSlideFragment extends Fragment {

    public TextView titleView, contentView;
    public ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_tour_slide, container, false);

        // These three ids must exist in fragment_tour_slide. If one is absent, findViewById
        // returns null and the setter calls below throw.
        titleView = rootView.findViewById(R.id.tour_title_textview);
        contentView = rootView.findViewById(R.id.tour_content_textview);
        imageView = rootView.findViewById(R.id.tour_image_imageview);

        imageView.setImageDrawable(getResources().getDrawable(R.drawable.bg_tour_image_two));
        titleView.setText(getString(R.string.slide2_title));
        contentView.setText(getString(R.string.slide2_content));
        // Scrolling is enabled on the body so long slide-two text stays readable inside the fixed
        // layout.
        contentView.setMovementMethod(new ScrollingMovementMethod());

        return rootView;
    }
}
