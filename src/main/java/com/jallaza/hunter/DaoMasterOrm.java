/*
 * On startup, opens the writable "dbalertas.db" database through DevOpenHelper and keeps one
 * DaoSession, which activities fetch with getDaoSession.
 */
package com.jallaza.hunter;

import com.app.storage.db.DaoMaster;
import com.app.storage.db.DaoSession;
import com.app.storage.db.DevOpenHelper;

import io.flutter.app.FlutterApplication;

public class DaoMasterOrm extends FlutterApplication {
    public DaoSession daoSession;

    public DaoSession getDaoSession() {
        return daoSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DevOpenHelper helper = new DevOpenHelper(this, "dbalertas.db");
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();

    }

}
