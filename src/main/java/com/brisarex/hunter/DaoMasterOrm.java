package com.brisarex.hunter;

import h6.a_2;

import storage.DaoMaster;
import storage.DaoSession;
import storage.DbOpenHelper;

/**
 * Opens the local alert database "dbalertas.db" on start and keeps
 * a session that gives access to its DAOs.
 */
public class DaoMasterOrm extends a_2 {
    private DaoSession daoMaster;

    public DaoSession getDaoMaster() {
        return daoMaster;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DbOpenHelper helper = new DbOpenHelper(this, "dbalertas.db");
        daoMaster = new DaoMaster(helper.i()).newSession();
    }
}
