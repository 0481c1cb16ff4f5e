package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class MZDatabaseTest extends LaunchedApp {
    private static int version = 0;
    private int callback = 100;

    /** Runs one command as Lua does and returns what its callback received. */
    private String handle(String json) throws Exception {
        final int id = ++callback;
        MZDatabase.handle(json, id);
        await(() -> !lua(id).isEmpty());
        return lua(id).get(0);
    }

    private JSONArray all() throws Exception {
        return new JSONArray(handle("{'handle':'query','tableName':'cards','params':{'orderBy':'id'}}"));
    }

    @Before
    public void init() throws Exception {
        // A higher version each time, so an existing file is upgraded by the same statements.
        handle("{'handle':'init','version':" + (++version) + ",'create_sql':['DROP TABLE IF EXISTS cards',"
                + "'CREATE TABLE cards(id INTEGER PRIMARY KEY, name TEXT, suit TEXT)']}");
        handle("{'handle':'insert','tableName':'cards','data':{'name':{'n':'ace'},'suit':{'s':'hearts'}}}");
        handle("{'handle':'insert','tableName':'cards','data':{'name':{'n':'king'},'suit':{'s':'hearts'}}}");
        handle("{'handle':'insert','tableName':'cards','data':{'name':{'n':'two'},'suit':{'s':'clubs'}}}");
    }

    @Test
    public void queryReturnsTheSelectedRowsAsJson() throws Exception {
        JSONArray rows = new JSONArray(handle("{'handle':'query','tableName':'cards','params':{'columns':'id,name',"
                + "'selection':'suit = ?','selectionArgs':'{\"s\":\"hearts\"}','orderBy':'id DESC','limit':'1'}}"));
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals(2, row.get("id"));
        assertEquals("{\"n\":\"king\"}", row.getString("name"));
        assertEquals(2, row.length());
    }

    @Test
    public void updateKeepsColumnsGivenEmptyAndDeleteSplitsItsArguments() throws Exception {
        handle("{'handle':'update','tableName':'cards','data':[{'content':{'name':'queen','suit':''},"
                + "'where':'id = ?','whereArgs':'1'}]}");
        JSONObject first = all().getJSONObject(0);
        assertEquals("queen", first.getString("name"));
        assertEquals("{\"s\":\"hearts\"}", first.getString("suit"));

        handle("{'handle':'delete','tableName':'cards','data':[{'where':'id = ? OR id = ?','whereArgs':'1,3'}]}");
        JSONArray rows = all();
        assertEquals(1, rows.length());
        assertEquals(2, rows.getJSONObject(0).getInt("id"));
    }

    @Test
    public void aPlainStringInsertRollsBackAndMalformedJsonGetsNoCallback() throws Exception {
        handle("{'handle':'insert','tableName':'cards','data':{'name':{'n':'jack'},'suit':'spades'}}");
        assertEquals(3, all().length());

        MZDatabase.handle("{'handle':", 99);
        Thread.sleep(300);
        idle();
        assertTrue(lua(99).isEmpty());
    }
}
