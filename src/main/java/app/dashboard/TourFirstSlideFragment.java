/*
 * Builds the first tour slide. It inflates the shared tour-slide layout and fills its image, title
 * and scrollable body with slide-one resources. The second and third slide fragments use the same
 * layout and differ in the resources they load.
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

public class TourFirstSlideFragment extends Fragment {

    public TextView titleView, contentView;
    public ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_tour_slide, container, false);

        titleView = rootView.findViewById(R.id.tour_title_textview);
        contentView = rootView.findViewById(R.id.tour_content_textview);
        imageView = rootView.findViewById(R.id.tour_image_imageview);

        imageView.setImageDrawable(getResources().getDrawable(R.drawable.bg_tour_image_one));
        titleView.setText(getString(R.string.slide1_title));
        contentView.setText(getString(R.string.slide1_content));
        // Lets the body text scroll inside its own view when the content is longer than the space
        // the layout gives it.
        contentView.setMovementMethod(new ScrollingMovementMethod());

        return rootView;
    }
}
