/*
 * Lists the devices the account may see, its own first and then the shared ones. Tapping a device
 * opens its timeline. In edit mode every device is listed with a hidden/visible mark, and a tap
 * toggles its id in the ignore list, whose devices are left out otherwise.
 */
package dc.gpstracker.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.cachers.SessionCacher;
import dc.gpstracker.db.AppDbHelper;
import dc.gpstracker.interfaces.AppFragment;
import dc.gpstracker.items.DeviceMapItem;
import dc.gpstracker.network.NetRequests;
import dc.gpstracker.network.RequestManager;
import dc.gpstracker.utils.FragmentChanger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data moves one way: getData fetches the reply or falls back to the cache, setupViews parses it
 * into devices, and refreshList filters devices into shownDevices and redraws. Edit-mode toggles
 * and taps rerun only refreshList and never repeat the request.
 */
public class MenuFragment extends AppFragment {
    /**
     * Every device of the last reply. shownDevices is the part of it that the list shows, and
     * list positions index into that one.
     */
    List<DeviceMapItem> devices = new ArrayList<>();
    List<DeviceMapItem> shownDevices = new ArrayList<>();
    /**
     * Copy of the ignore list held in the database, reloaded by each refreshList. The adapter
     * reads it to draw each row's mark, so it must be reloaded before notifyDataSetChanged.
     */
    List<Integer> ignoreList = new ArrayList<>();
    /**
     * Starts false on each new instance and is not saved, so a recreated screen comes back out of
     * edit mode.
     */
    boolean editMode = false;

    SharedPreferences sharedPreferences;
    AppDbHelper dbHelper;
    /**
     * refreshList finds the list's adapter through this view, so it must not run before
     * onCreateView has set it.
     */
    View mainView;

    public static MenuFragment newInstance() {
        MenuFragment fragment = new MenuFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prefs and the db helper are set here, before onCreateView and onStart, which both
        // use them.
        sharedPreferences = getActivity().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE);
        dbHelper = new AppDbHelper(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_menu, null);
        ListView list = (ListView) mainView.findViewById(R.id.devices_list);
        // The adapter reads shownDevices directly, so the list is empty until the first setupViews
        // fills it.
        list.setAdapter(new DevicesAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DeviceMapItem device = shownDevices.get(i);
                if (editMode) {
                    // Toggles the id in the stored ignore list, then refreshList reloads that list
                    // so the tapped row's mark flips. The row stays listed because edit mode shows
                    // every device.
                    dbHelper.addRemoveIgnore(device.getId());
                    refreshList();
                } else {
                    // The timeline gets the id and the name from getDeviceName, which is the label
                    // or, when the label is empty, maker and model.
                    Bundle args = new Bundle();
                    args.putInt("id", device.getId());
                    args.putString("name", device.getDeviceName());
                    ((MainActivity) getActivity()).getFragmentChanger().showFragment(FragmentChanger.APP_FRAGMENTS.TIME_LINE, args);
                }
            }
        });
        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to this screen, for example back from a timeline, so the
        // device list is fetched again each time.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        getData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_devices:
                // Flips the mode. toggleEditMode redraws at once from the devices already loaded,
                // without a new request.
                toggleEditMode(!editMode);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isInEditMode() {
        return editMode;
    }

    public void toggleEditMode(boolean editMode) {
        this.editMode = editMode;
        refreshList();
    }

    /**
     * Same request as the device map. A reply is cached under the key the map falls back to when
     * offline, and a network error falls back to that cache here too.
     */
    private void getData() {
        Map<String, String> data = new HashMap<>();
        data.put("tk", new SessionCacher(getActivity()).getSession());
        data.put("req", "access");
        data.put("ap", "1");
        ((MainActivity) getActivity()).showProgressDialog();

        // The progress dialog opened just above is closed by whichever listener runs, and each
        // path through both listeners calls dismissProgressDialog before anything else.
        new RequestManager(getActivity(), "https://device-hub.example/fetch.php", data, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that arrives after the fragment has left its activity is dropped
                // entirely, cache included, because every step below needs the activity.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).dismissProgressDialog();
                    // This exact text ends the session: the user is logged out, and nothing is
                    // parsed or cached.
                    if (response.equals("login_failed_need_relog")) {
                        ((MainActivity) getActivity()).logout();
                        return;
                    }
                    // Parsing comes first, so devices.size() below counts the fresh reply. That
                    // count is stored as linked_device_count together with the raw text.
                    setupViews(response);
                    sharedPreferences.edit().putString("cached_available_devices", response).putInt("linked_device_count", devices.size()).apply();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).dismissProgressDialog();
                    showToast(getString(R.string.network_error));
                    // Shows the last reply cached by onResponse. The network error toast is shown
                    // even when cached devices can be listed.
                    setupViews(sharedPreferences.getString("cached_available_devices", ""));
                }
            }
        }, Request.Method.GET);
    }

    /**
     * Rows of "my" are [id, maker, model, label]; rows of "shared" are [id, maker, model, email,
     * time, label]. A malformed row is skipped.
     */
    private void setupViews(String response) {
        // optJSONObject and optJSONArray return null for a missing key or a value of the wrong
        // type. Each level is therefore null-checked instead of throwing.
        JSONObject data = NetRequests.responseToJson(response).optJSONObject("data");
        JSONArray myDevices = data == null ? null : data.optJSONArray("my");
        JSONArray shared = data == null ? null : data.optJSONArray("shared");
        // Cleared before both loops, so a reply replaces the previous list rather than adding to
        // it. Own devices come first, then shared ones, each in reply order.
        devices.clear();

        if (myDevices != null) {
            for (int i = 0; i < myDevices.length(); i++) {
                // Each row has its own try. A row that is too short, or whose id is not a number,
                // drops only that device, and the setters already called on it are discarded with
                // it.
                try {
                    JSONArray row = myDevices.getJSONArray(i);
                    DeviceMapItem device = new DeviceMapItem();
                    device.setId(row.getInt(0));
                    device.setMaker(row.getString(1));
                    device.setModel(row.getString(2));
                    device.setLabel(row.getString(3));
                    devices.add(device);
                } catch (JSONException ignored) {
                }
            }
        }

        if (shared != null) {
            for (int i = 0; i < shared.length(); i++) {
                try {
                    JSONArray row = shared.getJSONArray(i);
                    DeviceMapItem device = new DeviceMapItem();
                    device.setId(row.getInt(0));
                    device.setMaker(row.getString(1));
                    device.setModel(row.getString(2));
                    device.setEmail(row.getString(3));
                    device.setTime(row.getLong(4));
                    device.setLabel(row.getString(5));
                    devices.add(device);
                } catch (JSONException ignored) {
                }
            }
        }
        // Redraws through the filter, so the ignore list and edit mode apply to the new data.
        refreshList();
    }

    /**
     * Rebuilds shownDevices from devices: all of them in edit mode, otherwise those whose id is not
     * in the ignore list.
     */
    private void refreshList() {
        // Reloaded on every call because taps in edit mode change the list in the database.
        ignoreList = dbHelper.getIgnoreList();
        shownDevices.clear();
        for (DeviceMapItem device : devices) {
            // Example: with devices 1, 2 and 3 and an ignore list of [2], normal mode shows 1 and
            // 3, while edit mode shows all three so that 2 can be tapped back to visible.
            if (editMode || !ignoreList.contains(device.getId())) {
                shownDevices.add(device);
            }
        }
        ((BaseAdapter) ((ListView) mainView.findViewById(R.id.devices_list)).getAdapter()).notifyDataSetChanged();
    }

    private class DevicesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // refreshList rebuilds shownDevices before it notifies, so this count and getView
            // agree.
            return shownDevices.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the device. The click handler reads shownDevices itself.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Rows are inflated once and then reused by the list. Every field below is set on
                // each call, so a reused row shows no data from the device it showed before.
                view = getActivity().getLayoutInflater().inflate(R.layout.item_menu_device, null);
            }
            DeviceMapItem device = shownDevices.get(i);
            ((TextView) view.findViewById(R.id.item_title)).setText(device.getDeviceName());
            // Own devices have no e-mail, so their subtitle stays empty.
            ((TextView) view.findViewById(R.id.item_subtitle)).setText(device.getEmail());
            TextView mark = (TextView) view.findViewById(R.id.item_mark);
            mark.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // The mark's text uses the ignoreList loaded in the last refreshList, the same list
            // that decided which devices are shown.
            mark.setText(getString(ignoreList.contains(device.getId()) ? R.string.device_hidden : R.string.device_shown));
            return view;
        }
    }
}
