/*
 * Application subclass that, during onCreate, opens the database through DbOpenHelper in writable
 * mode and creates one DaoSession, which other code then fetches with getDaoSession.
 */
package com.brisarex.hunter;

import io.flutter.app.FlutterApplication;

import storage.DaoMaster;
import storage.DaoSession;
import storage.DbOpenHelper;

/**
 * Opens the local alert database "dbalertas.db" on start and keeps
 * a session that gives access to its DAOs.
 */
public class DaoMasterOrm extends FlutterApplication {
    /**
     * Null until onCreate has run.
     */
    private DaoSession daoSession;

    public DaoSession getDaoSession() {
        return daoSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DbOpenHelper helper = new DbOpenHelper(this, "dbalertas.db");
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }
}
