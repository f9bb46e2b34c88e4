/*
 * Exercises DataBaseUtils through BSApplication's shared instance on the imagethum table, which is
 * emptied before each test. One test inserts five rows, then checks queries filtered by team 1,
 * state 11 and user u1, the column projection, ordering, counts and deletes. The other inserts
 * 1200 rows, deletes all but one by id and inserts a changed row again, the way an incremental
 * sync does.
 */
package com.lorvavex.app.bsai.database;

import static org.junit.Assert.assertEquals;

import com.lorvavex.app.bsai.BSApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The photo cache's rules (imagethum) as the gallery and search screens use them through the app's singleton. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseUtilsTest {

    /**
     * Every pair must match, so rows 4 (state 12) and 5 (user u2) are left out.
     */
    private static final Map<String, String> TEAM1_STATE11 = Map.of("teamId", "1", "state", "11", "userid", "u1");
    /**
     * Rows from queryColumn hold only these keys, as the map compared at 631 shows.
     */
    private static final String[] COLUMNS = {"id", "imageSrc", "gmtCreate"};

    private DataBaseUtils db;

    @Before
    public void emptyCache() {
        db = BSApplication.getDBSignalInstance();
        // Rows from an earlier test would change every count and ordering below.
        db.clearTable("imagethum");
    }

    private static Map<String, String> photo(String id, String state, String userid, long gmtCreate) {
        return Map.of("id", id, "imageSrc", "p/" + id + ".jpg", "state", state, "teamId", "1",
                "gmtCreate", String.valueOf(gmtCreate), "userid", userid);
    }

    private List<String> ids(boolean asc) {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> row : db.queryColumn("imagethum", COLUMNS, TEAM1_STATE11, "gmtCreate", asc)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    @Test
    public void filteredOrderedQueriesCountsAndDeletes() {
        db.insertLargeItems2("imagethum", List.of(
                photo("1", "11", "u1", 1715333400000L),
                photo("2", "11", "u1", 1715533400000L),
                photo("3", "11", "u1", 1715433400000L),
                photo("4", "12", "u1", 1715633400000L),
                photo("5", "11", "u2", 1715733400000L)));

        // Descending gmtCreate: 2 (…5334…) > 3 (…4334…) > 1 (…3334…).
        assertEquals(List.of("2", "3", "1"), ids(false));
        assertEquals(List.of("1", "3", "2"), ids(true));
        Map<String, String> newest = db.queryColumn("imagethum", COLUMNS, TEAM1_STATE11, "gmtCreate", false).get(0);
        assertEquals(Map.of("id", "2", "imageSrc", "p/2.jpg", "gmtCreate", "1715533400000"), newest);
        assertEquals(3, db.getCount("imagethum", TEAM1_STATE11));

        // deleteItem returns the number of rows removed: 1 the first time, then 0 once id 3 is
        // gone.
        assertEquals(1, db.deleteItem("imagethum", Map.of("id", "3")));
        assertEquals(0, db.deleteItem("imagethum", Map.of("id", "3")));
        assertEquals(List.of("2", "1"), ids(false));
        // A null filter counts every row in the table: 5 inserted minus 1 deleted.
        assertEquals(4, db.getCount("imagethum", null));
    }

    @Test
    public void syncDeletesChangedIdsThenInsertsThem() {
        List<Map<String, String>> rows = new ArrayList<>();
        Set<String> all = new HashSet<>();
        for (int i = 1; i <= 1200; i++) {
            rows.add(photo(String.valueOf(i), "11", "u1", 1715333400000L + i));
            all.add(String.valueOf(i));
        }
        db.insertLargeItems2("imagethum", rows);
        assertEquals(1200, db.getCount("imagethum", TEAM1_STATE11));

        // An incremental sync: the changed ids are deleted (more than one statement's worth), then re-inserted.
        all.remove("1");
        // 1199 ids are deleted, leaving only id 1.
        db.deleteByIds("imagethum", all);
        assertEquals(1, db.getCount("imagethum", TEAM1_STATE11));
        db.insertLargeItems2("imagethum", List.of(photo("2", "11", "u1", 1715999900000L)));

        // The re-inserted id 2 has a later gmtCreate than id 1, so it comes first in descending
        // order.
        assertEquals(List.of("2", "1"), ids(false));
    }
}
