/*
 * Shows a video slide whose play text opens VideoPlayerActivity when a network is available.
 * Otherwise it shows a non-cancelable info dialog with a no-connection message, which only its OK
 * button closes, through DismissDialogListener.
 */
package app.dashboard;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.alert.DeviceUtils;
import com.solrenex.valrt.R;
import com.solrenex.valrt.activities.VideoPlayerActivity;

public class VideoSlideFragment extends Fragment {

    public TextView playView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView =
                inflater.inflate(R.layout.fragment_slide_video, container, false);

        playView = rootView.findViewById(R.id.slide_video_play_textview);

        // Play the video when online, otherwise tell the user there is no connection
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network check runs on each click rather than once at creation, so
                // connectivity changes between taps are picked up.
                if (DeviceUtils.isNetworkAvailable(getActivity())) {
                    Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                    startActivity(i);
                } else {
                    String noConText = getResources().getString(R.string.not_internet_connection);
                    showInfoDialog(noConText);
                }

            }
        });

        return rootView;
    }

    // Shows an info dialog with the given message
    private void showInfoDialog(String string) {

        // Info Dialog
        final Dialog infoDialog =
                new Dialog(getActivity(), R.style.ThemeWithCorners);

        // The no-title feature has to be requested before setContentView, because Android rejects
        // window feature requests once content has been added.
        infoDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setContentView(R.layout.dialog_info);
        // Back presses and outside taps are ignored, so the OK button wired below is the only way
        // to close the dialog.
        infoDialog.setCancelable(false);

        TextView infoTitle = infoDialog.findViewById(R.id.info_title_textview);
        Button btnOk = infoDialog.findViewById(R.id.info_ok_button);

        infoTitle.setText(string);

        infoDialog.show();

        // The listener keeps the dialog and dismisses it on click. The fragment passed as owner is
        // not kept.
        btnOk.setOnClickListener(new DismissDialogListener(this, infoDialog));
    }
}
