package com.lelibrary.androidlelibrary.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in base of the LE library's models (the library is not served): each model is a table
 * named after its class, with an "Id" key and one column per field of the model.
 */
public abstract class SqLiteBaseModel<T extends SqLiteBaseModel<T>> {

    private static final Set<String> createdTables = new HashSet<>();
    private static SQLiteDatabase tablesDatabase;

    private long Id;

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        this.Id = id;
    }

    private String table() {
        return getClass().getSimpleName();
    }

    private List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = getClass(); c != SqLiteBaseModel.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == byte[].class) return "BLOB";
        if (type == String.class) return "TEXT";
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) return "REAL";
        return "INTEGER";
    }

    protected SQLiteDatabase db(Context context) {
        SQLiteDatabase db = SQLiteHelper.getWritableDatabaseInstance(context);
        synchronized (createdTables) {
            if (tablesDatabase != db) {
                tablesDatabase = db;
                createdTables.clear();
            }
            if (createdTables.add(table())) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table() + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : fields()) {
                    sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
                }
                db.execSQL(sql.append(')').toString());
            }
        }
        return db;
    }

    @SuppressWarnings("unchecked")
    private T create() {
        try {
            return (T) getClass().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ContentValues values() throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : fields()) {
            Object value = field.get(this);
            String name = field.getName();
            if (value == null) values.putNull(name);
            else if (value instanceof byte[]) values.put(name, (byte[]) value);
            else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
            else if (value instanceof Enum) values.put(name, ((Enum<?>) value).ordinal());
            else values.put(name, value.toString());
        }
        return values;
    }

    private void read(Cursor cursor) throws IllegalAccessException {
        Id = cursor.getLong(cursor.getColumnIndex("Id"));
        for (Field field : fields()) {
            int index = cursor.getColumnIndex(field.getName());
            Class<?> type = field.getType();
            if (index < 0 || (cursor.isNull(index) && !type.isPrimitive())) continue;
            if (type == String.class) field.set(this, cursor.getString(index));
            else if (type == byte[].class) field.set(this, cursor.getBlob(index));
            else if (type == int.class || type == Integer.class) field.set(this, cursor.getInt(index));
            else if (type == long.class || type == Long.class) field.set(this, cursor.getLong(index));
            else if (type == short.class || type == Short.class) field.set(this, cursor.getShort(index));
            else if (type == float.class || type == Float.class) field.set(this, cursor.getFloat(index));
            else if (type == double.class || type == Double.class) field.set(this, cursor.getDouble(index));
            else if (type == boolean.class || type == Boolean.class) field.set(this, cursor.getInt(index) != 0);
        }
    }

    /** Inserts a new row (Id 0) or updates the row with this Id. */
    public void save(Context context) {
        try {
            SQLiteDatabase db = db(context);
            if (Id == 0) {
                Id = db.insert(table(), null, values());
            } else {
                db.update(table(), values(), "Id = ?", new String[]{String.valueOf(Id)});
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(Context context) {
        db(context).delete(table(), "Id = ?", new String[]{String.valueOf(Id)});
    }

    public void delete(Context context, String where, String[] args) {
        db(context).delete(table(), where, args);
    }

    public List<T> list(Context context) {
        return query(context, null, null, null);
    }

    public List<T> list(Context context, int limit) {
        return query(context, null, null, limit > 0 ? String.valueOf(limit) : null);
    }

    public List<T> load(Context context, String where) {
        return query(context, where, null, null);
    }

    public List<T> load(Context context, String where, String[] args) {
        return query(context, where, args, null);
    }

    private List<T> query(Context context, String where, String[] args, String limit) {
        List<T> result = new ArrayList<>();
        if (where != null && where.trim().isEmpty()) where = null;
        try (Cursor cursor = db(context).query(table(), null, where, args, null, null, "Id", limit)) {
            while (cursor.moveToNext()) {
                T model = create();
                ((SqLiteBaseModel<T>) model).read(cursor);
                result.add(model);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
