/*
 * Builds DuplicatableApplication lists that carry only date strings and checks that AppComparators
 * sorts them in place, both newest first and oldest first. An unparsable date is expected to count
 * as older than every valid one. The dates helper flattens the order into a pipe-separated string,
 * so one assertion compares the whole sequence.
 */
package com.aldatix.android.manager.util;

import static org.junit.Assert.assertEquals;

import com.aldatix.android.manager.entity.DuplicatableApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppComparatorsTest {

    private static List<DuplicatableApplication> apps(String... dates) {
        List<DuplicatableApplication> list = new ArrayList<>();
        for (String date : dates) {
            DuplicatableApplication app = new DuplicatableApplication();
            app.setDate(date);
            list.add(app);
        }
        return list;
    }

    private static String dates(List<DuplicatableApplication> list) {
        StringBuilder s = new StringBuilder();
        for (DuplicatableApplication app : list) {
            s.append(app.getDate()).append('|');
        }
        return s.toString();
    }

    @Test
    public void sortsByDateWithUnreadableDatesOldest() {
        // Two entries one second apart check that the seconds are compared; the entry named bad
        // must end up last in descending order and first in ascending order.
        List<DuplicatableApplication> list = apps("2011/05/01T10:00:00", "bad", "2012/01/01T00:00:00", "2011/05/01T09:59:59");
        AppComparators.compareByDateDesc(list);
        assertEquals("2012/01/01T00:00:00|2011/05/01T10:00:00|2011/05/01T09:59:59|bad|", dates(list));
        // Sorting the list that is already descending checks that the ascending comparator fully
        // reverses the order.
        AppComparators.compareByDateAsc(list);
        assertEquals("bad|2011/05/01T09:59:59|2011/05/01T10:00:00|2012/01/01T00:00:00|", dates(list));
    }
}
