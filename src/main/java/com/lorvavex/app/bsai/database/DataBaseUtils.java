/*
 * Wraps one writable SQLite database taken from the helper and builds SQL for tables whose columns
 * all hold text. Callers pass column arrays and key/value maps. open() must run before any other
 * method, because every other method uses the db field it assigns. Conditions go through
 * whereClause, which turns a map into AND-joined tests with bound arguments. query turns every
 * result row into a map keyed by the requested column names. Batch inserts and id deletes each run
 * in one transaction, so an exception thrown partway leaves none of that batch's changes behind.
 */
package com.lorvavex.app.bsai.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvavex.app.bsai.adapter.BSDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据库操作，所有值都按文本存取
 */
public class DataBaseUtils {
    private Context context;
    private BSDatabaseHelper helper;
    /**
     * Null until open() runs; every other method dereferences it.
     */
    private SQLiteDatabase db;

    public DataBaseUtils(Context context, BSDatabaseHelper helper) {
        this.context = context;
        this.helper = helper;
    }

    public void open() {
        // Opens the database, or creates or upgrades it through the helper's callbacks on first
        // use.
        db = helper.getWritableDatabase();
    }

    /**
     * 建表，所有列都是 TEXT
     */
    public void createTable(String table, String[] columns) {
        // For columns {"id","name"} the join gives "CREATE TABLE IF NOT EXISTS t (id TEXT, name
        // TEXT)": the join puts " TEXT, " between names and the trailing " TEXT" types the last
        // one. An existing table is left as it is, even if its columns differ.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + TextUtils.join(" TEXT, ", columns) + " TEXT)");
    }

    public void exeSql(String sql) {
        db.execSQL(sql);
    }

    public void clearTable(String table) {
        // A null where clause removes every row but keeps the table.
        db.delete(table, null, null);
    }

    public long insertItem(String table, Map<String, String> values) {
        // Returns the new row id, or -1 when SQLite rejects the row; map entries with null values
        // are stored as NULL.
        return db.insert(table, null, toContentValues(values));
    }

    public int getCount(String table, Map<String, String> where) {
        List<String> args = new ArrayList<>();
        // For where {"state":"1"} this gives "SELECT COUNT(*) FROM t WHERE state = ?" with args
        // ["1"]; a null or empty map counts every row.
        String sql = "SELECT COUNT(*) FROM " + table + whereClause(where, args);
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
        try {
            // COUNT(*) always yields one row, so the 0 branch only covers an empty cursor; the
            // finally block closes the cursor even if reading throws.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 查询指定列，asc 为 false 时按 orderBy 降序
     */
    public List<Map<String, String>> queryColumn(String table, String[] columns, Map<String, String> where, String orderBy, boolean asc) {
        List<String> args = new ArrayList<>();
        // With orderBy null no ORDER BY is added and asc has no effect, so the row order is
        // whatever SQLite returns.
        String sql = "SELECT " + TextUtils.join(", ", columns) + " FROM " + table + whereClause(where, args) + orderClause(orderBy, asc);
        return query(sql, columns, args);
    }

    /**
     * 分页查询：从第 offset 条开始取 limit 条
     */
    public List<Map<String, String>> queryColumnOfPage(String table, String[] columns, Map<String, String> where, int limit, int offset, String orderBy, boolean asc) {
        List<String> args = new ArrayList<>();
        // SQL requires LIMIT before OFFSET; with limit 20 and offset 40 this returns rows 41 to 60
        // of the ordered result.
        String sql = "SELECT " + TextUtils.join(", ", columns) + " FROM " + table + whereClause(where, args) + orderClause(orderBy, asc)
                + " LIMIT " + limit + " OFFSET " + offset;
        return query(sql, columns, args);
    }

    /**
     * 返回删除的行数
     */
    public long deleteItem(String table, Map<String, String> where) {
        List<String> args = new ArrayList<>();
        String clause = whereClause(where, args);
        // whereClause returns its text with a leading " WHERE ", but delete wants only the
        // condition, so the keyword is cut off: " WHERE id = ?" becomes "id = ?". An empty clause
        // becomes null, which deletes every row.
        String whereSql = clause.length() == 0 ? null : clause.substring(" WHERE ".length());
        return db.delete(table, whereSql, args.toArray(new String[0]));
    }

    /**
     * 按 id 批量删除。SQLite 限制每条语句的参数个数，所以每 500 个 id 一条语句，在同一事务中执行
     */
    public void deleteByIds(String table, Set<String> ids) {
        // Copies the set into a list so it can be cut into index ranges; ids keep the set's
        // iteration order.
        List<String> idList = new ArrayList<>(ids);
        db.beginTransaction();
        try {
            // Example: 1203 ids give three statements covering indexes 0–499, 500–999 and
            // 1000–1202. An empty set skips the loop and commits an empty transaction.
            for (int start = 0; start < idList.size(); start += 500) {
                List<String> part = idList.subList(start, Math.min(start + 500, idList.size()));
                StringBuilder marks = new StringBuilder();
                for (int i = 0; i < part.size(); i++) {
                    // Builds one placeholder per id, for example "?,?,?" for three ids, to match
                    // the argument array.
                    marks.append(i == 0 ? "?" : ",?");
                }
                db.delete(table, "id IN (" + marks + ")", part.toArray(new String[0]));
            }
            // Reached only after every chunk ran; if one throws, endTransaction without this mark
            // rolls back the chunks already deleted.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 在一个事务中插入多行
     */
    public void insertLargeItems2(String table, List<Map<String, String>> items) {
        db.beginTransaction();
        try {
            for (int i = 0; i < items.size(); i++) {
                // insert reports a rejected row as -1 instead of throwing, so one bad row does not
                // stop the batch; only an exception rolls back the rows before it.
                db.insert(table, null, toContentValues(items.get(i)));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies each entry as a string value; null values become SQL NULL.
     */
    private ContentValues toContentValues(Map<String, String> values) {
        ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }
        return contentValues;
    }

    /**
     * 生成 " WHERE k1 = ? AND k2 IS NULL ..."，值加入 args；没有条件时返回空串
     */
    private String whereClause(Map<String, String> where, List<String> args) {
        if (where == null || where.isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder(" WHERE ");
        Iterator<Map.Entry<String, String>> iterator = where.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // "= NULL" never matches in SQL, so a null value becomes IS NULL and adds no argument,
            // which keeps args in step with the ? marks.
            if (entry.getValue() == null) {
                sql.append(entry.getKey()).append(" IS NULL");
            } else {
                sql.append(entry.getKey()).append(" = ?");
                args.add(entry.getValue());
            }
            // AND goes only between entries. {"a":"1","b":null} gives " WHERE a = ? AND b IS NULL"
            // with args ["1"], in the map's iteration order.
            if (iterator.hasNext()) {
                sql.append(" AND ");
            }
        }
        return sql.toString();
    }

    private String orderClause(String orderBy, boolean asc) {
        if (orderBy == null) {
            return "";
        }
        // orderBy is pasted in as written and the direction is appended, for example " ORDER BY
        // time DESC".
        return " ORDER BY " + orderBy + (asc ? " ASC" : " DESC");
    }

    private List<Map<String, String>> query(String sql, String[] columns, List<String> args) {
        List<Map<String, String>> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    // Reading by index relies on the SELECT listing the columns in the same order
                    // as this array; both query builders build it from the same array. SQL NULL
                    // comes back as null.
                    row.put(columns[i], cursor.getString(i));
                }
                result.add(row);
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
