/*
 * Inflates the last tour page, fills its title and body from string resources and wires the setup
 * button. The body text scrolls inside its own view. The button hands control to WelcomeActivity
 * and finishes the activity that hosts the tour.
 */
package app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrenex.valrt.R;
import com.solrenex.valrt.activities.WelcomeActivity;

/**
 * Last tour slide. Its button leads on to setting up the device, as the initial screen's "set up
 * my device" does.
 */
public class TourSlideSixthFragment extends Fragment {

    public TextView titleView, contentView;
    public Button setupButton;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_tour_slide_sixth, container, false);

        // The views are looked up on the inflated root, not through the activity, because the
        // fragment's view is not attached yet while onCreateView runs.
        titleView = rootView.findViewById(R.id.tour_sixth_title_textview);
        contentView = rootView.findViewById(R.id.tour_sixth_content_textview);
        setupButton = rootView.findViewById(R.id.tour_sixth_setup_button);

        titleView.setText(getString(R.string.setup_slide6_title));
        contentView.setText(getString(R.string.setup_slide6_content));
        // The scrolling movement method lets a long body text scroll inside the TextView instead
        // of being cut off.
        contentView.setMovementMethod(new ScrollingMovementMethod());

        // The tour ends here: the setup starts and the tour closes.
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), WelcomeActivity.class));
                // Finishing the host takes the tour off the back stack, so pressing Back on the
                // welcome screen does not return to this slide.
                getActivity().finish();
            }
        });

        return rootView;
    }
}
