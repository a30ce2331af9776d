package com.lelibrary.androidlelibrary.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Stand-in for the maker's LE library database helper (not served): one database for the library's
 * models and the app's tables. The app's tables come from the app's own schema, assets/database.sql,
 * run when the database is made; the library's own tables are made by their models on first use.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "melretia.db";
    private static SQLiteHelper instance;
    private final Context context;

    private SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    /** One helper for the application (a new application, as in a new process, gets its own). */
    public static synchronized SQLiteHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            if (instance != null) {
                instance.close();
            }
            instance = new SQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static SQLiteDatabase getReadableDatabaseInstance(Context context) {
        return getInstance(context).getWritableDatabase();
    }

    public static SQLiteDatabase getWritableDatabaseInstance(Context context) {
        return getInstance(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (InputStream in = context.getAssets().open("database.sql"); Scanner scanner = new Scanner(in, "UTF-8")) {
            for (String statement : scanner.useDelimiter("\\A").next().split(";")) {
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("assets/database.sql", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
