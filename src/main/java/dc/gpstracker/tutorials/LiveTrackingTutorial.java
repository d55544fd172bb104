package dc.gpstracker.tutorials;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import dc.gpstracker.R;

/**
 * Points out the live tracking button on another device's timeline. Only the close button marks
 * it as seen, after which TimeLineFragment no longer shows it.
 */
public class LiveTrackingTutorial extends DialogFragment {

    /**
     * Screen position of the live tracking button, as getLocationOnScreen gives it.
     */
    int[] posCoords = new int[2];

    public static LiveTrackingTutorial newInstance() {
        LiveTrackingTutorial fragment = new LiveTrackingTutorial();
        return fragment;
    }

    public void setPosCoords(int[] posCoords) {
        this.posCoords = posCoords;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.dialog_live_tracking_tutorial, container, false);
        mainView.findViewById(R.id.close_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit().putBoolean("live_tracking_tutorial_closed", true).apply();
                dismiss();
            }
        });
        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Places the dialog's bottom edge at the button's top, so it sits just above the button.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.x = posCoords[0];
        params.y = getResources().getDisplayMetrics().heightPixels - posCoords[1];
        window.setAttributes(params);
    }
}
