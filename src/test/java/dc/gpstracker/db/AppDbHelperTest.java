/*
 * Exercises AppDbHelper against a real SQLite database under Robolectric: the time log (insert,
 * list, write back, clear, deletion of negative times and of old rows), the live-tracker table and
 * the ignore list. Each test builds a helper over the application context and checks results
 * through the helper's own read methods.
 */
package dc.gpstracker.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import dc.gpstracker.items.TimeLogItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDbHelperTest {

    private final AppDbHelper db = new AppDbHelper(RuntimeEnvironment.getApplication());

    @Test
    public void timeLogInsertListUpdateAndClear() {
        db.insertTimeLogEntry(1000L, 54.5, 25.25, 10f, 2f, 90f);
        List<TimeLogItem> items = db.getTimes(false);
        TimeLogItem item = items.get(0);
        assertEquals(1, items.size());
        assertEquals(1000L, item.getTime());
        assertEquals(54.5, item.getLat(), 0);
        assertEquals(25.25, item.getLon(), 0);
        assertEquals(10f, item.getAcu(), 0);
        assertEquals(2f, item.getSpd(), 0);
        assertEquals(90f, item.getDir(), 0);

        // Items changed in memory are written back by saveNewItems and must read back with the new
        // values.
        item.setTime(2000L);
        item.setLat(1.5);
        db.saveNewItems(items);
        assertEquals(2000L, db.getTimes(false).get(0).getTime());
        assertEquals(1.5, db.getTimes(false).get(0).getLat(), 0);

        db.clearTimes();
        assertTrue(db.getTimes(false).isEmpty());
        db.insertTimeLogEntry(3000L, 0, 0, 0, 0, 0);
        // After clearTimes the next inserted row gets id 1 again, so clearing also resets the id
        // sequence.
        assertEquals(1, db.getTimes(false).get(0).getId());
    }

    @Test
    public void negativeTimesListedAndDeletedAlone() {
        db.insertTimeLogEntry(-5L, 1, 1, 0, 0, 0);
        db.insertTimeLogEntry(5L, 2, 2, 0, 0, 0);
        // getTimes(true) lists only the row with a negative time, and deleteNegativeTimes removes
        // just that row.
        assertEquals(-5L, db.getTimes(true).get(0).getTime());
        assertEquals(1, db.getTimes(true).size());
        db.deleteNegativeTimes();
        assertEquals(5L, db.getTimes(false).get(0).getTime());
        assertEquals(1, db.getTimes(false).size());
    }

    @Test
    public void clearOldEntriesDropsRowsOlderThanTwelveHours() {
        // 24 * 60 * 30 * 1000 ms is 43,200,000 ms, twelve hours; rows one minute either side of
        // that limit show which one clearOldEntries keeps.
        long limit = System.currentTimeMillis() - 24 * 60 * 30 * 1000L;
        db.insertTimeLogEntry(limit - 60000, 1, 1, 0, 0, 0);
        db.insertTimeLogEntry(limit + 60000, 2, 2, 0, 0, 0);
        db.clearOldEntries();
        assertEquals(1, db.getTimes(false).size());
        assertEquals(limit + 60000, db.getTimes(false).get(0).getTime());
    }

    @Test
    public void liveTrackersKeptOncePerKeyAndExpireAfterAMinute() {
        ContentValues old = new ContentValues();
        old.put("key", "old");
        // A row 61 s old, written straight into the table, must be gone by the time the count is
        // taken, and inserting the same key twice leaves one row.
        old.put("time", System.currentTimeMillis() - 61000);
        db.getWritableDatabase().insert(AppDbHelper.LIVE_TRACKERS_TABLE, null, old);
        db.insertLiveTracker("a");
        db.insertLiveTracker("a");
        assertEquals(1, db.countLiveTrackers());
        assertEquals("[\"a\"]", db.getLiveTrackers().toString());
    }

    @Test
    public void ignoreListToggles() {
        // addRemoveIgnore toggles an id: the first call adds it and a second removes it; here the
        // list comes back in insertion order.
        db.addRemoveIgnore(3);
        db.addRemoveIgnore(4);
        assertEquals(Arrays.asList(3, 4), db.getIgnoreList());
        db.addRemoveIgnore(3);
        db.addRemoveIgnore(4);
        assertEquals(Collections.emptyList(), db.getIgnoreList());
    }
}
