/*
 * Registers MensajeDao's configuration once; each session then gets its own copy of that
 * configuration.
 */
package storage;

import com.brisarex.hunter.Utils.MensajeDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * greenDAO's entry point to the alert database: knows its DAOs and opens sessions on it.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(MensajeDao.class);
    }

    /**
     * Defaults to a Session identity scope, so within one session a row loaded twice comes back as
     * the same object.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
