/*
 * Maps PushMessage entities to the SQLite table "Mensaje" through greenDAO, keyed by IdMensaje.
 * createTable defines ten columns; both bindValues overloads write the entity fields to statement
 * positions 1–10 in that column order, and both readEntity overloads read them back from cursor
 * positions starting at offset. Properties gives the same order as column indexes and names. The
 * column order must agree in createTable, bindValues, readEntity and Properties, or fields would
 * land in the wrong columns. Note that subtitle is stored in column "Payload" and message in
 * column "Json".
 */
package com.brisarex.hunter.Utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import storage.DaoSession;
import model.PushMessage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class MensajeDao extends AbstractDao<PushMessage, Long> {

    public static final String TABLENAME = "Mensaje";

    public MensajeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true, repeated calls do not fail on an existing table. IdMensaje is an
     * INTEGER PRIMARY KEY, so in SQLite it is the rowid, and inserting a null id lets SQLite
     * assign one.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"Mensaje\" (" +
                "\"IdMensaje\" INTEGER PRIMARY KEY ," + // 0: id
                "\"Image\" TEXT," + // 1: image
                "\"Background\" INTEGER," + // 2: isBackground
                "\"Payload\" TEXT," + // 3: subtitle
                "\"Title\" TEXT," + // 4: title
                "\"Json\" TEXT," + // 5: message
                "\"Tipo\" TEXT," + // 6: type
                "\"Subtipo\" TEXT," + // 7: subtype
                "\"Timestamp\" TEXT," + // 8: timestamp
                "\"Clicked\" INTEGER);"); // 9: isClicked
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PushMessage entity) {
        // Clearing first matters because fields that are null are skipped rather than bound. An
        // unbound parameter is NULL in SQLite, so a value left over from the previous entity
        // cannot carry over. Statement positions are 1-based, while cursor columns are 0-based.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(2, image);
        }

        Boolean isBackground = entity.isBackground();
        if (isBackground != null) {
            // Booleans are stored as 1 or 0 and read back as true for any nonzero value.
            stmt.bindLong(3, isBackground ? 1L: 0L);
        }

        String subtitle = entity.getSubtitle();
        if (subtitle != null) {
            stmt.bindString(4, subtitle);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(6, message);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }

        String subtype = entity.getSubtype();
        if (subtype != null) {
            stmt.bindString(8, subtype);
        }

        String timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindString(9, timestamp);
        }

        Boolean isClicked = entity.isClicked();
        if (isClicked != null) {
            stmt.bindLong(10, isClicked ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PushMessage entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(2, image);
        }

        Boolean isBackground = entity.isBackground();
        if (isBackground != null) {
            stmt.bindLong(3, isBackground ? 1L: 0L);
        }

        String subtitle = entity.getSubtitle();
        if (subtitle != null) {
            stmt.bindString(4, subtitle);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(6, message);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }

        String subtype = entity.getSubtype();
        if (subtype != null) {
            stmt.bindString(8, subtype);
        }

        String timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindString(9, timestamp);
        }

        Boolean isClicked = entity.isClicked();
        if (isClicked != null) {
            stmt.bindLong(10, isClicked ? 1L: 0L);
        }
    }

    @Override
    public Long getKey(PushMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public PushMessage readEntity(Cursor cursor, int offset) {
        PushMessage entity = new PushMessage(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // image
                cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isBackground
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // subtitle
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // title
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // message
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // type
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // subtype
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // timestamp
                cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0 // isClicked
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PushMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setImage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBackground(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setSubtitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMessage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSubtype(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimestamp(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setClicked(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(PushMessage entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
    
    @Override
    public boolean hasKey(PushMessage entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update() on this DAO, which marking messages clicked uses.
        return true;
    }

    /** Column properties of the Mensaje table. */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name. Each
         * ordinal matches the cursor index used in readEntity; for example, ordinal 3 (Subtitle)
         * reads column "Payload".
         */
        public static final Property IdMensaje = new Property(0, Long.class, "IdMensaje", true, "IdMensaje");
        public static final Property Image = new Property(1, String.class, "Image", false, "Image");
        public static final Property Background = new Property(2, Boolean.class, "Background", false, "Background");
        public static final Property Subtitle = new Property(3, String.class, "Subtitle", false, "Payload");
        public static final Property Title = new Property(4, String.class, "Title", false, "Title");
        public static final Property Json = new Property(5, String.class, "Json", false, "Json");
        public static final Property Tipo = new Property(6, String.class, "Tipo", false, "Tipo");
        public static final Property Subtipo = new Property(7, String.class, "Subtipo", false, "Subtipo");
        public static final Property Timestamp = new Property(8, String.class, "Timestamp", false, "Timestamp");
        public static final Property Clicked = new Property(9, Boolean.class, "Clicked", false, "Clicked");
    }

}
