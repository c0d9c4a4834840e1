/*
 * Builds the last tour slide from the shared tour-slide layout. It loads the slide-three image,
 * title and body, and also sets the logo image that the first two slides leave untouched.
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

public class TourThirdSlideFragment extends Fragment {

    public TextView titleView, contentView;
    public ImageView imageView, logoView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_tour_slide, container, false);

        titleView = rootView.findViewById(R.id.tour_title_textview);
        contentView = rootView.findViewById(R.id.tour_content_textview);
        // Only this slide fetches the logo view from the shared layout. The other two slides leave
        // it as the layout defines it.
        logoView = rootView.findViewById(R.id.tour_logo_image_view);
        imageView = rootView.findViewById(R.id.tour_image_imageview);

        logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_valrt_logo_violet));
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.bg_tour_image_three));
        titleView.setText(getString(R.string.slide3_title));
        contentView.setText(getString(R.string.slide3_content));
        // The body scrolls inside its view when the slide-three text is longer than the space
        // available.
        contentView.setMovementMethod(new ScrollingMovementMethod());

        return rootView;
    }
}
