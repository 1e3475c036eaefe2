/*
 * Built by DaoMaster from its configuration map, it holds the single MensajeDao of this database
 * and routes PushMessage entities to it.
 */
package storage;

import com.brisarex.hunter.Utils.MensajeDao;

import java.util.Map;

import model.PushMessage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * A session on the alert database, holding its MensajeDao.
 */
public class DaoSession extends AbstractDaoSession {
    private final MensajeDao mensajeDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloned so that the identity scope set next belongs to this session alone and the
        // master's shared configuration stays untouched.
        DaoConfig mensajeDaoConfig = daoConfigMap.get(MensajeDao.class).clone();
        mensajeDaoConfig.initIdentityScope(type);
        mensajeDao = new MensajeDao(mensajeDaoConfig, this);
        registerDao(PushMessage.class, mensajeDao);
    }

    public MensajeDao getMensajeDao() {
        return mensajeDao;
    }
}
