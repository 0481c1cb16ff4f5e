/*
 * Feeds MZDatabase.handle the JSON commands Lua would send (single-quoted keys, which org.json
 * accepts), each with a fresh callback id, and parses the JSON string the callback receives.
 * Before each test, init rebuilds the `cards` table at a higher version and inserts three rows,
 * which get ids 1 to 3. The tests check the query parameters, the splitting of comma-separated
 * where-arguments, that empty strings are left out, that malformed JSON gets no answer, and that
 * commands sent without waiting run in the order sent and throw nothing uncaught.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class MZDatabaseTest extends LaunchedApp {
    /**
     * Static so it keeps growing across test instances, since JUnit makes a new instance per test;
     * each init therefore asks for a version above the last one.
     */
    private static int version = 0;
    /**
     * Per instance and pre-incremented, so the four calls in init take ids 101 to 104 and the
     * first call in a test gets 105; ids 99 and 120 are used directly and stay outside that run.
     */
    private int callback = 100;

    /** Runs one command as Lua does and returns what its callback received. */
    private String handle(String json) throws Exception {
        final int id = ++callback;
        MZDatabase.handle(json, id);
        // The answer comes asynchronously, so this waits until the callback list fills and then
        // takes its first entry.
        await(() -> !lua(id).isEmpty());
        return lua(id).get(0);
    }

    private JSONArray all() throws Exception {
        // Ordered by id, so list index 0 is the first row inserted.
        return new JSONArray(handle("{'handle':'query','tableName':'cards','params':{'orderBy':'id'}}"));
    }

    @Before
    public void init() throws Exception {
        // A higher version each time, so an existing file is upgraded by the same statements.
        handle("{'handle':'init','version':" + (++version) + ",'create_sql':['DROP TABLE IF EXISTS cards',"
                + "'CREATE TABLE cards(id INTEGER PRIMARY KEY, name TEXT, suit TEXT, rank INTEGER)']}");
        // Plain values, as Lua encodes a table.
        handle("{'handle':'insert','tableName':'cards','data':{'name':'ace','suit':'hearts'}}");
        // The first insert ("ace") gives no rank, so row 1 has no rank value; "king" is the only
        // row with one.
        handle("{'handle':'insert','tableName':'cards','data':{'name':'king','suit':'hearts','rank':13}}");
        handle("{'handle':'insert','tableName':'cards','data':{'name':'two','suit':'clubs'}}");
    }

    @Test
    public void queryReturnsTheSelectedRowsAsJson() throws Exception {
        // Both hearts rows (ids 1 and 2) match; "id DESC" with limit 1 keeps only id 2, "king",
        // and only the three named columns are returned.
        JSONArray rows = new JSONArray(handle("{'handle':'query','tableName':'cards','params':{'columns':'id,name,rank',"
                + "'selection':'suit = ?','selectionArgs':'hearts','orderBy':'id DESC','limit':'1'}}"));
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        // get() returning an Integer 2 shows the id comes back as a JSON number.
        assertEquals(2, row.get("id"));
        assertEquals("king", row.getString("name"));
        assertEquals("13", row.getString("rank"));
        // Three keys prove no columns other than the requested ones leak into the row.
        assertEquals(3, row.length());
    }

    @Test
    public void updateKeepsColumnsGivenEmptyAndDeleteSplitsItsArguments() throws Exception {
        // "data" is a list of updates, each with content, where and whereArgs; the empty "suit" is
        // dropped, so row 1 keeps "hearts" while its name becomes "queen".
        handle("{'handle':'update','tableName':'cards','data':[{'content':{'name':'queen','suit':''},"
                + "'where':'id = ?','whereArgs':'1'}]}");
        JSONObject first = all().getJSONObject(0);
        assertEquals("queen", first.getString("name"));
        assertEquals("hearts", first.getString("suit"));

        // "1,3" splits into two arguments, one for each placeholder, which deletes rows 1 and 3
        // and leaves only id 2.
        handle("{'handle':'delete','tableName':'cards','data':[{'where':'id = ? OR id = ?','whereArgs':'1,3'}]}");
        JSONArray rows = all();
        assertEquals(1, rows.length());
        assertEquals(2, rows.getJSONObject(0).getInt("id"));
    }

    @Test
    public void anEmptyStringLeavesItsColumnOutAndMalformedJsonGetsNoCallback() throws Exception {
        // The new row gets id 4 and its empty suit is never written, so the suit column is null,
        // and has("suit") being false shows null columns are left out of query rows.
        handle("{'handle':'insert','tableName':'cards','data':{'name':'jack','suit':''}}");
        JSONArray rows = all();
        assertEquals(4, rows.length());
        assertEquals("jack", rows.getJSONObject(3).getString("name"));
        assertFalse(rows.getJSONObject(3).has("suit"));

        // Truncated JSON; the sleep and idle then confirm that id 99 never gets an answer.
        MZDatabase.handle("{'handle':", 99);
        Thread.sleep(300);
        idle();
        assertTrue(lua(99).isEmpty());
    }

    @Test
    public void commandsSentTogetherRunInTurnAndAFailedQueryDoesNotCrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Failures on background threads land in the default handler, so it is swapped for one
        // that records them and is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // A query on `jokers` before the table exists, sent without waiting; its answer (120)
            // is never read, and only the absence of a crash is checked.
            MZDatabase.handle("{'handle':'query','tableName':'jokers','params':{}}", 120);
            // Callback 0 is used for commands whose answers the test does not read.
            MZDatabase.handle("{'handle':'init','version':" + (++version) + ",'create_sql':["
                    + "'CREATE TABLE jokers(id INTEGER PRIMARY KEY, colour TEXT)']}", 0);
            for (String colour : new String[]{"red", "black", "blue"}) {
                MZDatabase.handle("{'handle':'insert','tableName':'jokers','data':{'colour':'" + colour + "'}}", 0);
            }
            // Ids 1 to 3 in send order show that the queued init ran before the inserts and that
            // the inserts ran in turn.
            assertEquals("[{\"id\":1,\"colour\":\"red\"},{\"id\":2,\"colour\":\"black\"},{\"id\":3,\"colour\":\"blue\"}]",
                    handle("{'handle':'query','tableName':'jokers','params':{}}"));
            assertTrue(crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
