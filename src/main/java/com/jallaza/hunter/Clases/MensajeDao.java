/*
 * Maps Mensaje entities to and from the ten-column SQLite table "Mensaje" through greenDAO's
 * AbstractDao, which drives inserts, updates and loads through these hooks. createTable fixes the
 * column order. The Properties ordinals, the 1-based bind indexes in both bindValues overloads and
 * the cursor offsets in both readEntity methods all follow that same order, so adding or moving a
 * column means changing all of them together. Null fields are written as SQL NULL and read back as
 * null. Booleans travel as INTEGER 1 or 0. The key SQLite assigns on insert is copied back into
 * the entity.
 */
package com.jallaza.hunter.Clases;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.app.storage.db.DaoSession;
import com.app.storage.db.Mensaje;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "Mensaje".
*/
public class MensajeDao extends AbstractDao<Mensaje, Long> {

    /**
     * Table name for this DAO; the CREATE statement below writes the quoted name out again instead
     * of using this constant.
     */
    public static final String TABLENAME = "Mensaje";

    /**
     * Properties of entity Mensaje.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds ordinal, Java type, property name, primary-key flag and column name;
         * ordinal n is cursor offset n and bind index n + 1.
         */
        public final static Property IdMensaje = new Property(0, Long.class, "IdMensaje", true, "IdMensaje");
        public final static Property Image = new Property(1, String.class, "Image", false, "Image");
        public final static Property Background = new Property(2, Boolean.class, "Background", false, "Background");
        /**
         * Property name and column name differ here: queries on Subtitle compare against the
         * "Payload" column, which is also where bindValues writes getSubtitle().
         */
        public final static Property Subtitle = new Property(3, String.class, "Subtitle", false, "Payload");
        public final static Property Title = new Property(4, String.class, "Title", false, "Title");
        public final static Property Json = new Property(5, String.class, "Json", false, "Json");
        public final static Property Tipo = new Property(6, String.class, "Tipo", false, "Tipo");
        public final static Property Subtipo = new Property(7, String.class, "Subtipo", false, "Subtipo");
        public final static Property Timestamp = new Property(8, String.class, "Timestamp", false, "Timestamp");
        public final static Property Clicked = new Property(9, Boolean.class, "Clicked", false, "Clicked");
    }


    public MensajeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement starts CREATE TABLE IF NOT EXISTS "Mensaje", so
        // running it against an existing table does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes IdMensaje an alias of the SQLite rowid, so a row inserted with
        // no bound id receives a fresh id, which updateKeyAfterInsert then stores.
        db.execSQL("CREATE TABLE " + constraint + "\"Mensaje\" (" + //
                "\"IdMensaje\" INTEGER PRIMARY KEY ," + // 0: IdMensaje
                "\"Image\" TEXT," + // 1: Image
                "\"Background\" INTEGER," + // 2: Background
                "\"Payload\" TEXT," + // 3: Subtitle
                "\"Title\" TEXT," + // 4: Title
                "\"Json\" TEXT," + // 5: Json
                "\"Tipo\" TEXT," + // 6: Tipo
                "\"Subtipo\" TEXT," + // 7: Subtipo
                "\"Timestamp\" TEXT," + // 8: Timestamp
                "\"Clicked\" INTEGER);"); // 9: Clicked
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Mensaje entity) {
        // Clearing first matters because statements are reused. A field that is null on this
        // entity is skipped below, and without the clear it would keep the previous entity's value
        // instead of becoming NULL.
        stmt.clearBindings();
 
        Long IdMensaje = entity.getIdMensaje();
        if (IdMensaje != null) {
            stmt.bindLong(1, IdMensaje);
        }
 
        String Image = entity.getImage();
        if (Image != null) {
            stmt.bindString(2, Image);
        }
 
        Boolean Background = entity.getBackground();
        if (Background != null) {
            // Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(3, Background ? 1L: 0L);
        }
 
        String Subtitle = entity.getSubtitle();
        if (Subtitle != null) {
            stmt.bindString(4, Subtitle);
        }
 
        String Title = entity.getTitle();
        if (Title != null) {
            stmt.bindString(5, Title);
        }
 
        String Json = entity.getJson();
        if (Json != null) {
            stmt.bindString(6, Json);
        }
 
        String Tipo = entity.getTipo();
        if (Tipo != null) {
            stmt.bindString(7, Tipo);
        }
 
        String Subtipo = entity.getSubtipo();
        if (Subtipo != null) {
            stmt.bindString(8, Subtipo);
        }
 
        String Timestamp = entity.getTimestamp();
        if (Timestamp != null) {
            stmt.bindString(9, Timestamp);
        }
 
        Boolean Clicked = entity.getClicked();
        if (Clicked != null) {
            stmt.bindLong(10, Clicked ? 1L: 0L);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, but for Android's own SQLiteStatement; the
     * two must stay identical in index and order.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Mensaje entity) {
        stmt.clearBindings();
 
        Long IdMensaje = entity.getIdMensaje();
        if (IdMensaje != null) {
            stmt.bindLong(1, IdMensaje);
        }
 
        String Image = entity.getImage();
        if (Image != null) {
            stmt.bindString(2, Image);
        }
 
        Boolean Background = entity.getBackground();
        if (Background != null) {
            stmt.bindLong(3, Background ? 1L: 0L);
        }
 
        String Subtitle = entity.getSubtitle();
        if (Subtitle != null) {
            stmt.bindString(4, Subtitle);
        }
 
        String Title = entity.getTitle();
        if (Title != null) {
            stmt.bindString(5, Title);
        }
 
        String Json = entity.getJson();
        if (Json != null) {
            stmt.bindString(6, Json);
        }
 
        String Tipo = entity.getTipo();
        if (Tipo != null) {
            stmt.bindString(7, Tipo);
        }
 
        String Subtipo = entity.getSubtipo();
        if (Subtipo != null) {
            stmt.bindString(8, Subtipo);
        }
 
        String Timestamp = entity.getTimestamp();
        if (Timestamp != null) {
            stmt.bindString(9, Timestamp);
        }
 
        Boolean Clicked = entity.getClicked();
        if (Clicked != null) {
            stmt.bindLong(10, Clicked ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the column where this entity's columns begin in the cursor row; the key is the
        // first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Mensaje readEntity(Cursor cursor, int offset) {
        // Builds a new entity from ten consecutive columns. For Background and Clicked, a stored 1
        // reads as true, 0 as false and NULL as null.
        Mensaje entity = new Mensaje( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // IdMensaje
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Image
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // Background
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Subtitle
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // Title
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // Json
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // Tipo
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // Subtipo
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // Timestamp
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0 // Clicked
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Mensaje entity, int offset) {
        // Refills an existing entity in place, with the same column mapping as the constructor
        // form above.
        entity.setIdMensaje(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setImage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBackground(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setSubtitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setJson(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTipo(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSubtipo(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimestamp(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setClicked(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
     }
    
    @Override
    public final Long updateKeyAfterInsert(Mensaje entity, long rowId) {
        // rowId is the id SQLite returned for the insert. Because IdMensaje aliases the rowid,
        // that id is also the primary key, so the entity now matches its stored row.
        entity.setIdMensaje(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Mensaje entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getIdMensaje();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true allows update() on these entities, which MainActivity uses to change the
        // Clicked flag.
        return true;
    }
    
}
