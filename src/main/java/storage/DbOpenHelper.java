/*
 * Uses DaoMaster's schema version, so both agree on the version the database file records.
 */
package storage;

import android.content.Context;

import com.brisarex.hunter.Utils.MensajeDao;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

/**
 * Opens the alert database, creating the Mensaje table on first use.
 */
public class DbOpenHelper extends DatabaseOpenHelper {
    public DbOpenHelper(Context context, String name) {
        super(context, name, DaoMaster.SCHEMA_VERSION);
    }

    @Override
    public void onCreate(Database db) {
        // false means no IF NOT EXISTS; onCreate runs only when the database file is new.
        MensajeDao.createTable(db, false);
    }
}
