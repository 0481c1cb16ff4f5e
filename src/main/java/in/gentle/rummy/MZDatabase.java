/*
 * Runs JSON commands against one SQLite database named after the app's app_name string. handle()
 * queues each command on a single worker thread and dispatches on its "handle" field to init,
 * createTable, insert, delete, update or query on the singleton. setContext must create that
 * singleton first, and init must run before the other commands, since it builds the DBHelper they
 * all use. init also stores the version and the create statements that DBHelper runs from the
 * singleton when the database is created or upgraded. Only query returns data: a JSON array string
 * with one object per row.
 */
package in.gentle.rummy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MZDatabase {
    /**
     * Supplies the app name for the file name and the context for DBHelper.
     */
    private Context context;
    /**
     * Shared singleton. handle dispatches to it, and DBHelper reads createSqls from it.
     */
    private static MZDatabase instance;
    /**
     * Only the first call creates the instance; later calls keep it, because getInstance ignores
     * its argument once instance is set.
     */
    public static void setContext(Context c) {
        instance = MZDatabase.getInstance(c);
    }
    public static MZDatabase getInstance(Context c) {
        // With no instance yet and a null context this returns null. DBHelper passes null, so it
        // relies on the instance already existing.
        if (instance == null && c != null) {
            instance = new MZDatabase(c);
        }
        return instance;
    }
    public MZDatabase(Context c) {
        context = c;
        // For example, an app name X gives the file X.db.
        dbName = context.getString(R.string.app_name) +".db";
    }
    /**
     * Closes the helper but keeps instance and helper set.
     */
    public static void destroy() {
        if (instance != null && instance.helper != null) {
            instance.helper.close();
        }
    }

    private static final String CREATE_TABLE = "createTable";
    private DBHelper helper;
    private String dbName;
    /**
     * Stays -1 until initDB reads the "version" field.
     */
    private int dbVersion = -1;
    private static final String INSERT = "insert";
    private static final String DELETE = "delete";
    private static final String UPDATE = "update";
    private static final String QUERY = "query";
    private static final String INIT = "init";

    /**
     * Create statements from the latest init. DBHelper runs them on create and again on upgrade.
     */
    private List<String> createSqls = new ArrayList<>();
    /**
     * One thread, so commands never overlap and run in the order they were submitted.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Commands run one at a time, in the order they are handed in, on one worker thread. The
     * callback fires only when callback > 0; it receives "" for every handle except query.
     * Malformed JSON or a database error sends no callback.
     */
    public static void handle(final String params,final int callback){
        worker.execute(new Runnable() {
            public void run() {
                try {
                    String result = "";
                    JSONObject json = new JSONObject(params);
                    String handle = json.getString("handle");
                    switch (handle) {
                        case INIT:
                            // Before init, helper is null, so the other branches throw here;
                            // handle then catches the exception and sends no callback.
                            instance.initDB(params);
                            break;
                        case CREATE_TABLE:
                            instance.createTable(params);
                            break;
                        case INSERT:
                            instance.insert(params);
                            break;
                        case DELETE:
                            instance.delete(params);
                            break;
                        case UPDATE:
                            instance.update(params);
                            break;
                        case QUERY:
                            result = instance.query(params);
                            break;
                        // An unknown handle does nothing but still reaches the callback with "".
                        default:
                            break;
                    }
                    if(callback > 0){
                        Helper.luaJ(callback, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes "version" and the "create_sql" array, then opens a fresh DBHelper. On the first run
     * getWritableDatabase creates the file and runs onCreate; a later init with a higher version
     * runs onUpgrade. Errors are caught here, so handle still sends its callback.
     */
    private void initDB(String params){
        try {
            JSONObject json = new JSONObject(params);
            // A missing version throws before createSqls is touched. A missing create_sql throws
            // after the clear, which leaves the list empty and the old helper in place.
            dbVersion = json.getInt("version");
            //执行Sql创建表
            createSqls.clear();
            JSONArray array = json.getJSONArray("create_sql");
            for (int i = 0; i < array.length(); i++) {
                String sql = array.getString(i);
                createSqls.add(sql);
            }
            // Closes the previous helper so that repeated inits do not leave its connection open.
            if (helper != null) {
                helper.close();
            }
            helper = new DBHelper(instance.context, instance.dbName, instance.dbVersion);
            helper.getWritableDatabase();//执行onCreate操作,创建数据库和表
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs every statement in "sql" inside one transaction, so one failure rolls back all of them.
     * The error is caught here, and handle still sends "".
     */
    private void createTable(String params) {
        SQLiteDatabase writeDB = helper.getWritableDatabase();
        writeDB.beginTransaction();
        try {
            JSONObject json = new JSONObject(params);
            JSONArray array = json.getJSONArray("sql");
            for (int i = 0; i < array.length(); i++) {
                String sql = array.getString(i);
                writeDB.execSQL(sql);
            }
            writeDB.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeDB.endTransaction();
        }
    }

    private void insert(String params) {
        // Locks on whichever helper object is current, so a later init that replaces helper
        // switches to a new lock.
        synchronized (helper) {
            SQLiteDatabase writeDB = helper.getWritableDatabase();
            writeDB.beginTransaction();
            try {
                JSONObject json = new JSONObject(params);
                String tableName = json.getString("tableName");
                JSONObject jsonData = json.getJSONObject("data");
                ContentValues values = new ContentValues();
                Iterator<String> iter = jsonData.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Each value is stored as its text: a number as its digits, a JSON object as
                    // its JSON text. Empty strings are skipped, so those columns are left out.
                    String value = jsonData.getString(key);
                    //空字符串不插入数据
                    if(value.equals("")) continue;
                    values.put(key, value);
                }
                // insertOrThrow throws on a constraint failure, so setTransactionSuccessful is
                // skipped and the insert rolls back.
                writeDB.insertOrThrow(tableName, null, values);
                writeDB.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writeDB.endTransaction();
            }
        }
    }

    /**
     * Each "data" entry holds "where" and "whereArgs". For example, where "id=? AND name=?" with
     * whereArgs "3,abc" binds ["3","abc"]. All deletes share one transaction.
     */
    private void delete(String params) {
        synchronized (helper) {
            SQLiteDatabase writeDB = helper.getWritableDatabase();
            writeDB.beginTransaction();
            try {
                JSONObject json = new JSONObject(params);
                String tableName = json.getString("tableName");
                JSONArray array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // whereArgs is split on commas, so no single argument can contain a comma; ""
                    // becomes one empty argument.
                    writeDB.delete(tableName, obj.getString("where"), obj.getString("whereArgs").split(","));
                }
                writeDB.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writeDB.endTransaction();
            }
        }
    }

    /**
     * Each "data" entry gives a "content" map of column to value plus where and whereArgs.
     * Empty-string values are left out of the SET list, and all the updates share one transaction.
     */
    private void update(String params) {
        synchronized (helper) {
            SQLiteDatabase writeDB = helper.getWritableDatabase();
            writeDB.beginTransaction();
            try {
                JSONObject json = new JSONObject(params);
                String tableName = json.getString("tableName");
                JSONArray array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    JSONObject objContent = obj.getJSONObject("content");
                    ContentValues values = new ContentValues();
                    Iterator<String> iter = objContent.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = objContent.getString(key);
                        //空字符串不插入数据
                        if(value.equals("")) continue;
                        values.put(key, value);
                    }
                    // whereArgs is split the same way as in delete.
                    writeDB.update(tableName, values, obj.getString("where"), obj.getString("whereArgs").split(","));
                }
                writeDB.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writeDB.endTransaction();
            }
        }
    }

    /**
     * Reads optional keys from "params": columns and selectionArgs as comma-separated lists, with
     * columns defaulting to "*". For example, rows with id 1 and name "a" give
     * [{"id":1,"name":"a"}]. SQL NULL values come back from getString as null, and put with null
     * leaves that key out of the row object.
     */
    private String query(String params) {
        SQLiteDatabase readDB = helper.getReadableDatabase();
        JSONArray jsonResult = null;
        try {
            JSONObject json = new JSONObject(params);
            String tableName = json.getString("tableName");
            JSONObject jsonParams = json.getJSONObject("params");
            // limit is passed through as text, for example "10" or "5,10".
            String[] columns = jsonParams.has("columns") ? jsonParams.getString("columns").split(",") : new String[]{"*"};
            String selection = jsonParams.has("selection") ? jsonParams.getString("selection") : null;
            String[] selectionArgs = jsonParams.has("selectionArgs") ? jsonParams.getString("selectionArgs").split(",") : null;
            String groupBy = jsonParams.has("groupBy") ? jsonParams.getString("groupBy") : null;
            String having = jsonParams.has("having") ? jsonParams.getString("having") : null;
            String orderBy = jsonParams.has("orderBy") ? jsonParams.getString("orderBy") : null;
            String limit = jsonParams.has("limit") ? jsonParams.getString("limit") : null;
            Cursor cursor = readDB.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            String[] columnNames = cursor.getColumnNames();
            jsonResult = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject objTemp = new JSONObject();
                for (String column : columnNames) {
                    int index = cursor.getColumnIndex(column);
                    // Only a column named exactly "id" is read as an int; every other column comes
                    // back as a string.
                    if (column.equals("id")) {
                        objTemp.put(column, cursor.getInt(index));
                    } else {
                        objTemp.put(column, cursor.getString(index));
                    }
                }
                jsonResult.put(objTemp);
            }
            cursor.close();
            // Closes the shared database connection before returning, and finally closes it again;
            // the next command reopens it through the helper.
            readDB.close();
            return jsonResult.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        } finally {
            readDB.close();
        }
    }

    /**
     * Holds no statements of its own and takes them from the singleton.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : MZDatabase.getInstance(null).createSqls) {
                db.execSQL(sql);
            }
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Reruns the create statements on the existing database, so they have to succeed on
            // tables that already exist, or the upgrade fails.
            onCreate(db);
        }
    }
}
