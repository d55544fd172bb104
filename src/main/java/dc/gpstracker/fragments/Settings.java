/*
 * Builds a settings screen whose rows each open a dialog that changes one value in the
 * "app_shared_prefs" preferences: the update interval, the GPS upload and live tracking toggles,
 * and the measurement system, plus a row that opens the privacy policy page. Interval and toggle
 * changes are also handed to cacher classes and announced by a broadcast. The fields openDialog
 * and currentInputValue record which dialog is showing and the interval text typed so far.
 * onSaveInstanceState stores them, onCreate reads them back, and addSettingsItems replays a click
 * on the matching row so the same dialog reappears after the fragment is recreated.
 */
package dc.gpstracker.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.cachers.GPSDataSettingCacher;
import dc.gpstracker.cachers.LiveTrackingCacher;
import dc.gpstracker.cachers.UpdateSetting;
import dc.gpstracker.interfaces.AppFragment;

public class Settings extends AppFragment {

    View mainView;
    SharedPreferences sharedPreferences;
    /**
     * Dialog identifiers are nonzero because openDialog uses 0 to mean that no dialog is showing.
     */
    private final int INTERVAL_DIALOG = 1;
    private final int GPS_DIALOG = 2;
    private final int LIVE_TRACKING_DIALOG = 3;
    private final int MEASUREMENT_DIALOG = 4;
    /**
     * Holds the most recently created dialog so onSaveInstanceState can cancel it before the
     * fragment's state is saved.
     */
    AlertDialog currentDialog = null;
    int openDialog = 0;

    /**
     * Text typed into the interval dialog, kept across recreation; an empty string means the
     * stored interval is shown instead.
     */
    String currentInputValue = "";

    public static Settings newInstance(){
        Settings fragment = new Settings();

        return fragment;
    }

    public Settings() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every read and write of a setting in this class goes through this one private
        // preferences file.
        sharedPreferences = getActivity().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE);

        // On recreation, restore which dialog was open and its unsaved input before the view is
        // built, because addSettingsItems uses both to reopen that dialog.
        if (savedInstanceState != null) {
            openDialog = savedInstanceState.getInt("dialog");
            currentInputValue = savedInstanceState.getString("input");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_settings, null);
        LinearLayout settingsItemsContainer = (LinearLayout) mainView.findViewById(R.id.settings_items_container);
        // The freshly inflated container is cleared so it holds only the rows added below.
        settingsItemsContainer.removeAllViews();
        addSettingsItems(settingsItemsContainer);
        return mainView;
    }

    /**
     * 300000 ms is 5 minutes, which is also the smallest interval the interval dialog accepts.
     */
    private int getDefaultInterval() {
        return 300000;
    }

    /**
     * Dynamically adds the settings items - changing measurement unit,
     * enabling live tracking, changing update frequency etc
     * @param container
     */
    private void addSettingsItems(LinearLayout container){
        // The interval is stored in milliseconds but shown in whole minutes; for example 300000 /
        // 60000 gives 5, and integer division drops any partial minute.
        View updateInterval = getActivity().getLayoutInflater().inflate(R.layout.setting_item_text, null);
        ((TextView) updateInterval.findViewById(R.id.title)).setText(getString(R.string.update_interval));
        ((TextView) updateInterval.findViewById(R.id.description)).setText(getString(R.string.update_interval_description));
        ((TextView) updateInterval.findViewById(R.id.value_text)).setText(String.valueOf(sharedPreferences.getLong("update_interval", getDefaultInterval())/60000L));

        updateInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUpdateInterval(v);
            }
        });
        container.addView(updateInterval);


        View toggleDataSend = getActivity().getLayoutInflater().inflate(R.layout.setting_item_toggle, null);
        ((TextView) toggleDataSend.findViewById(R.id.title)).setText(getString(R.string.enable_gps_upload));
        ((TextView) toggleDataSend.findViewById(R.id.description)).setText(getString(R.string.enable_gps_upload_description));
        ((SwitchCompat) toggleDataSend.findViewById(R.id.value_toggle)).setChecked(sharedPreferences.getBoolean("gps_data_upload", true));
        // The switch itself ignores taps so they reach the row's listener, which asks for
        // confirmation first; the switch only changes once the user says yes.
        toggleDataSend.findViewById(R.id.value_toggle).setClickable(false);

        toggleDataSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeGpsUploadSetting(v);
            }
        });

        container.addView(toggleDataSend);

        View liveTrackingPermission = getActivity().getLayoutInflater().inflate(R.layout.setting_item_toggle, null);
        ((TextView) liveTrackingPermission.findViewById(R.id.title)).setText(getString(R.string.enable_live_tracking));
        ((TextView) liveTrackingPermission.findViewById(R.id.description)).setText(getString(R.string.enable_live_tracking_description));
        ((SwitchCompat) liveTrackingPermission.findViewById(R.id.value_toggle)).setChecked(sharedPreferences.getBoolean("enable_live_tracking", true));
        liveTrackingPermission.findViewById(R.id.value_toggle).setClickable(false);
        liveTrackingPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLiveTracking(v);
            }
        });
        container.addView(liveTrackingPermission);

        View measureUnit = getActivity().getLayoutInflater().inflate(R.layout.setting_item_text, null);
        ((TextView) measureUnit.findViewById(R.id.title)).setText(getString(R.string.measuring_system));
        ((TextView) measureUnit.findViewById(R.id.description)).setText(getString(R.string.measuring_system_description));

        String[] systems = getResources().getStringArray(R.array.measure_systems_array);
        String chosenSystem;
        // A stored index at or past the end of the array falls back to the first system, so a
        // shorter array cannot cause an out-of-bounds read here.
        if (sharedPreferences.getInt("measure_system", 0) < systems.length) {
            chosenSystem = systems[sharedPreferences.getInt("measure_system", 0)];
        } else {
            chosenSystem = systems[0];
        }
        ((TextView) measureUnit.findViewById(R.id.value_text)).setText(chosenSystem);

        measureUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSystemOfMeasure(measureUnit);
            }
        });
        container.addView(measureUnit);

        View privacyPolicy = getActivity().getLayoutInflater().inflate(R.layout.setting_item_text, null);
        ((TextView) privacyPolicy.findViewById(R.id.title)).setText(getString(R.string.privacy_policy));
        ((TextView) privacyPolicy.findViewById(R.id.description)).setText("");
        ((TextView) privacyPolicy.findViewById(R.id.value_text)).setText("");
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page in whichever app handles ACTION_VIEW for this URI.
                String url = "https://gps-tracker.example/privacy-policy.html";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        container.addView(privacyPolicy);

        // reopen the dialog that was showing before the state was restored
        switch (openDialog) {
            // performClick runs the row's own listener, so the dialog is rebuilt just as on a real
            // tap; the interval dialog also puts the restored currentInputValue back into its
            // field.
            case INTERVAL_DIALOG:
                updateInterval.performClick();
                break;
            case GPS_DIALOG:
                toggleDataSend.performClick();
                break;
            case LIVE_TRACKING_DIALOG:
                liveTrackingPermission.performClick();
                break;
            case MEASUREMENT_DIALOG:
                measureUnit.performClick();
                break;
        }

    }

    @Override
    public void onStart() {
        // Each time this screen starts, the activity's navigation drawer is unlocked so it can be
        // opened again.
        super.onStart();
        ((MainActivity)getActivity()).getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are written before the dialog is cancelled, because the dialog's dismiss
        // listener resets openDialog to 0 and clears currentInputValue.
        outState.putInt("dialog", openDialog);
        outState.putString("input", currentInputValue);
        // Cancelling removes the dialog from the screen as the state is saved; it is reopened from
        // openDialog when the view is rebuilt.
        if (currentDialog != null) {
            currentDialog.cancel();
        }
    }

    /**
     * Dialog for changing the update interval
     * @param dialogView
     */
    private void changeUpdateInterval(final View dialogView){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_value, null);
        final EditText input = (EditText) dialogContent.findViewById(R.id.text_input);

        // Text the user was still editing takes priority over the stored value, so typed input
        // survives recreation.
        input.setText(!currentInputValue.isEmpty()? currentInputValue: String.valueOf(sharedPreferences.getLong("update_interval", getDefaultInterval())/ 60000L));
        input.selectAll();
        // Each edit is copied into currentInputValue so onSaveInstanceState can store it.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                currentInputValue = editable.toString();

            }
        });
        builder.setView(dialogContent);
        builder.setTitle(getString(R.string.enter_update_interval));
        builder.setNegativeButton(getString(R.string.cancel), null);
        // The positive button gets a null listener here and its real listener is set after show(),
        // so pressing it with an invalid value leaves the dialog open instead of closing it
        // automatically.
        builder.setPositiveButton(getString(R.string.save), null);
        currentDialog = builder.create();
        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Once the dialog is visible, the field takes focus and the soft keyboard is
                // requested for it.
                if(input.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        // Closing the dialog in any way clears the tracking state, so a dialog that was closed is
        // not reopened after recreation.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                openDialog = 0;
                currentInputValue = "";
            }
        });
        // Set before show() so the state is already correct if the fragment is saved while the
        // dialog is up.
        openDialog = INTERVAL_DIALOG;
        currentDialog.show();
        // AlertDialog creates its buttons only once it is shown, so the button has to be looked up
        // after show().
        currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.save));
        currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long interval = 300000L;
                try {
                    // Minutes are converted to milliseconds in long arithmetic, so large values do
                    // not overflow. For example, 10 becomes 600000.
                    interval = Integer.parseInt(input.getText().toString())*1000L*60;
                } catch (NumberFormatException e) {

                }
                // Values under 5 minutes are rejected and the dialog stays open; for example an
                // entry of 4 gives 240000 ms, and 240000 / 60000 = 4, which is below 5.
                if (interval/ 60000L < 5L) {
                        input.setError(getString(R.string.min_update_interval_error));
                        input.selectAll();
                } else {
                    // commit() writes the value synchronously before the broadcast tells other
                    // components that the interval changed.
                    sharedPreferences.edit().putLong("update_interval", interval).commit();
                    ((TextView) dialogView.findViewById(R.id.value_text)).setText(String.valueOf(interval/60000L));
                    showToast(getString(R.string.setting_saved));
                    new UpdateSetting(getActivity()).saveValue(interval);
                    Intent intent = new Intent("dc.tracker.updated.interval");
                    getActivity().sendBroadcast(intent);
                    // Dismissing triggers the dismiss listener, which resets openDialog and
                    // currentInputValue.
                    currentDialog.dismiss();
                }
            }
        });

    }

    /**
     * Handles the gps upload change setting
     * @param view
     */
    private void changeGpsUploadSetting(final View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.enable_gps_upload));
        // The message offers the opposite of the current state: "turn off" when upload is enabled,
        // with a missing key treated as enabled.
        String message = String.format(getString(R.string.confirm_gps_upload_setting_change), sharedPreferences.getBoolean("gps_data_upload", true)?getString(R.string.turn_off):getString(R.string.turn_on));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The new value is the inverse of what is stored now, read again at the moment of
                // confirmation.
                boolean enabled = true;
                if (sharedPreferences.getBoolean("gps_data_upload", true)) {
                    enabled = false;
                }
                // The new value goes to the preferences and the cacher, then the row's switch is
                // updated, and finally a broadcast announces the change.
                sharedPreferences.edit().putBoolean("gps_data_upload", enabled).commit();
                new GPSDataSettingCacher(getActivity()).saveSetting(enabled);
                ((SwitchCompat) view.findViewById(R.id.value_toggle)).setChecked(enabled);
                getActivity().sendBroadcast(new Intent("dc.tracker.gps_upload_setting_changed"));
                showToast(getString(R.string.setting_saved));
            }
        });
        builder.setNegativeButton(getString(R.string.no), null);
        // Marks the confirmation dialog as open so it is reopened if the fragment is recreated
        // while it shows.
        openDialog = GPS_DIALOG;
        currentDialog = builder.create();

        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                openDialog = 0;
                currentInputValue = "";
            }
        });
        currentDialog.show();
    }

    /**
     * Handles the live tracking change setting
     * @param view
     */
    private void changeLiveTracking(final View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.enable_live_tracking));
        // Works the same way as the GPS upload dialog, but for the "enable_live_tracking" key, its
        // cacher and its broadcast action.
        String message = String.format(getString(R.string.confirm_live_tracking_setting_change), sharedPreferences.getBoolean("enable_live_tracking", true)?getString(R.string.turn_off):getString(R.string.turn_on));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Inverts the stored live tracking flag, with a missing key treated as enabled.
                boolean enabled = true;
                if (sharedPreferences.getBoolean("enable_live_tracking", true)) {
                    enabled = false;
                }
                sharedPreferences.edit().putBoolean("enable_live_tracking", enabled).commit();
                new LiveTrackingCacher(getActivity()).saveSetting(enabled);
                ((SwitchCompat) view.findViewById(R.id.value_toggle)).setChecked(enabled);
                getActivity().sendBroadcast(new Intent("dc.tracker.live_tracking_setting_change"));
                showToast(getString(R.string.setting_saved));
            }
        });
        builder.setNegativeButton(getString(R.string.no), null);
        // Recorded so this dialog is reopened after recreation until it is dismissed.
        openDialog = LIVE_TRACKING_DIALOG;
        currentDialog = builder.create();
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                openDialog = 0;
                currentInputValue = "";
            }
        });
        currentDialog.show();
    }

    /**
     * Handles the system of measure change setting
     * @param view
     */
    private void changeSystemOfMeasure(final View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.choose_system_of_measure));

        // Picking an item closes the list dialog and stores the chosen position as the index into
        // the same string array used by the settings row.
        builder.setItems(getResources().getStringArray(R.array.measure_systems_array), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sharedPreferences.edit().putInt("measure_system", i).commit();
                String[] systems = getResources().getStringArray(R.array.measure_systems_array);
                // The same fallback as in addSettingsItems: an index outside the array shows the
                // first system.
                String system = i<systems.length?systems[i]:systems[0];
                ((TextView) view.findViewById(R.id.value_text)).setText(system);
                showToast(getString(R.string.setting_saved));
            }
        });
        // Marks the list dialog as open; its dismiss listener below clears this again.
        openDialog = MEASUREMENT_DIALOG;
        currentDialog = builder.create();
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                openDialog = 0;
                currentInputValue = "";
            }
        });
        currentDialog.show();
    }

}
