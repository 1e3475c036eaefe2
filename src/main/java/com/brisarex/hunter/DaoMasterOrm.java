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
    private DaoSession daoMaster;

    public DaoSession getDaoMaster() {
        return daoMaster;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DbOpenHelper helper = new DbOpenHelper(this, "dbalertas.db");
        daoMaster = new DaoMaster(helper.getWritableDb()).newSession();
    }
}
