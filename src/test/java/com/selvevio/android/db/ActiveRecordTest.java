package com.selvevio.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.stubs.AppTestRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ActiveRecordTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    public static class Owner extends ActiveRecord {
        @DbColumn public String label;
        @DbColumn public Integer weight;
        @DbColumn public Boolean active;
        @DbColumn public Date added;
    }

    public static class Item extends ActiveRecord {
        @DbColumn public String label;
        @DbColumn(cascadeDelete = true) public Owner owner;
        @DbColumn(cascadeSetNull = true) public Owner borrower;
        @DbColumn public Owner keeper;
    }

    /** In-memory database; a given ForeignKeySupport stands for an SQLite that does not enforce foreign keys. */
    static class Helper extends SelveVioDatabaseHelper {
        private final ForeignKeySupport support;

        @SuppressWarnings("unchecked")
        Helper(ForeignKeySupport support) {
            super(RuntimeEnvironment.getApplication(), null, 1, Owner.class, Item.class);
            this.support = support;
        }

        @Override
        protected void introspectDatabaseIfRequired(SQLiteDatabase db) {
            // With no support given, the superclass introspects SQLite as usual. Otherwise the
            // inherited field is set directly and introspection is skipped.
            if (support == null) super.introspectDatabaseIfRequired(db);
            else foreignKeySupport = support;
        }
    }

    private Helper helper;

    @After
    public void close() {
        helper.close();
    }

    private SQLiteDatabase open(ForeignKeySupport support) {
        helper = new Helper(support);
        return helper.getWritableDatabase();
    }

    private static Owner owner(SQLiteDatabase db, String label) throws Exception {
        Owner o = new Owner();
        o.label = label;
        o.save(db);
        return o;
    }

    private static List<String> column(SQLiteDatabase db, String sql, int index) {
        List<String> result = new ArrayList<String>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) result.add(c.getString(index));
        c.close();
        return result;
    }

    @Test
    public void helperCreatesTablesOfItsRecordClasses() {
        SQLiteDatabase db = open(null);
        // ORDER BY name puts Item before Owner, so the list reads the same on every run.
        assertEquals("[Item, Owner]", column(db, "SELECT name FROM sqlite_master WHERE type='table' AND name IN ('Owner','Item') ORDER BY name", 0).toString());
        // After _id, the columns follow Item's field order, and each reference column takes its
        // field's name.
        assertEquals("[_id, label, owner, borrower, keeper]", column(db, "PRAGMA table_info(Item)", 1).toString());
        // SQLite here enforces foreign keys, so the cascades are declared in the table itself
        assertTrue(column(db, "PRAGMA foreign_key_list(Item)", 6).containsAll(java.util.Arrays.asList("CASCADE", "SET NULL")));
    }

    @Test
    public void saveUpdateOrSaveRefreshSelectAndDelete() throws Exception {
        SQLiteDatabase db = open(null);
        Owner o = new Owner();
        o.label = "a";
        o.weight = 3;
        o.active = true;
        o.added = new Date(1000);
        Long id = o.save(db);

        Owner probe = new Owner();
        probe.label = "a";
        // The probe carries only label, and the row saved above comes back with its id, weight,
        // flag and date read from the database.
        Owner found = probe.selectOne(db);
        assertEquals(id, found._id);
        assertEquals(Integer.valueOf(3), found.weight);
        assertEquals(Boolean.TRUE, found.active);
        assertEquals(new Date(1000), found.added);

        Owner same = new Owner();
        same.label = "a";
        same.weight = 5;
        // updateOrSave matches on label. "a" already exists, so that row is updated and its id
        // returned. "b" is absent, so a new row gets a new id.
        assertEquals(id, same.updateOrSave(db, "label"));
        Owner other = new Owner();
        other.label = "b";
        assertNotEquals(id, other.updateOrSave(db, "label"));

        // Refresh reloads the row that same overwrote. same never set added, so the update stored
        // NULL there.
        assertTrue(found.refresh(db));
        assertEquals(Integer.valueOf(5), found.weight);
        assertNull(found.added); // SQL NULL reads back as null
        // The two rows are "a" and "b".
        assertEquals(2, new Owner().selectAll(db).size());

        assertTrue(found.delete(db));
        assertNull(found._id);
        assertEquals(1, new Owner().selectAll(db).size());
    }

    @Test
    public void deleteCascadesSetsNullOrIsRefusedThroughConstraints() throws Exception {
        SQLiteDatabase db = open(ForeignKeySupport.DECLARATIONS);
        Owner a = owner(db, "a"), b = owner(db, "b"), c = owner(db, "c");
        Item i = new Item();
        i.label = "i";
        i.owner = a;
        i.borrower = b;
        // i points to a through owner, which cascades on delete, and to b through borrower, which
        // is set to null on delete.
        i.save(db);

        assertTrue(b.delete(db));
        Item stored = new Item().byId(db, i._id);
        assertNull(stored.borrower);
        assertEquals(a._id, stored.owner._id);
        // byId fills the referenced Owner with its id only, and isLazy reports that the rest is
        // not loaded.
        assertTrue(stored.owner.isLazy());

        Long aId = a._id;
        assertTrue(a.delete(db));
        // Deleting a cascades to i, its only Item, which leaves the table empty.
        assertEquals(0, new Item().countAll(db));

        Item k = new Item();
        k.label = "k";
        k.keeper = c;
        k.save(db);
        try {
            // keeper declares no delete option, so deleting c while k refers to it must fail.
            // Afterwards c and k both remain, and a stays deleted.
            c.delete(db);
            fail("delete of a referenced row was allowed");
        } catch (DatabaseException e) {
            assertEquals(DatabaseException.DatabaseExceptionType.FOREIGN_KEY_CONSTRAINT_VIOLATION, e.getExceptionType());
        }
        assertNotNull(new Owner().byId(db, c._id));
        assertEquals(1, new Item().countAll(db));
        assertNull(new Owner().byId(db, aId));
    }
}
