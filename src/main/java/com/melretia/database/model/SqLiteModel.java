package com.melretia.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's table models: each subclass names its table and key column and maps its
 * fields to columns (GetColumnValues) and back (fetch). All tables live in SQLiteHelper's database.
 */
public abstract class SqLiteModel<T extends SqLiteModel<T>> {

    private long id;

    protected abstract T create();

    /** The row's columns, the key column left out. */
    protected abstract ContentValues GetColumnValues();

    protected abstract String getKeyColumn();

    protected abstract String getTableName();

    /** Fills the model from a cursor row of SELECT *. */
    protected abstract void fetch(T model, Cursor cursor);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    private static SQLiteDatabase database(Context context) {
        return SQLiteHelper.getWritableDatabaseInstance(context);
    }

    /** Inserts the row when it has no id yet (and takes the new one), else updates it. */
    public void save(Context context) {
        if (id == 0) {
            id = database(context).insert(getTableName(), null, GetColumnValues());
        } else {
            database(context).update(getTableName(), GetColumnValues(), getKeyColumn() + " = ?", new String[]{String.valueOf(id)});
        }
    }

    public void delete(Context context) {
        database(context).delete(getTableName(), getKeyColumn() + " = ?", new String[]{String.valueOf(id)});
    }

    public List<T> list(Context context) {
        return list(context, 0, null, null);
    }

    /** The rows that match, in key order; limit 0 means all. Never null. */
    public List<T> list(Context context, int limit, String where, String[] args) {
        List<T> models = new ArrayList<>();
        try (Cursor cursor = database(context).query(getTableName(), null, where, args, null, null, getKeyColumn(),
                limit > 0 ? String.valueOf(limit) : null)) {
            while (cursor.moveToNext()) {
                T model = create();
                fetch(model, cursor);
                models.add(model);
            }
        }
        return models;
    }
}
