/*
 * Builds and opens the SQLite store behind AppDatabase, which holds one table, `cart`, with one
 * row per product. createOpenHelper wraps a schema delegate in a RoomOpenHelper, and Room calls
 * the delegate to create, drop, check and open the table. createInvalidationTracker registers
 * `cart` for change tracking. clearAllTables empties it in a transaction and then compacts the
 * file. belsavioDao hands out one shared DAO built on first use.
 */
package com.belsavio.app.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that the unlocked null check in belsavioDao() sees a fully built DAO published by
  // another thread.
  private volatile BelsavioDao _belsavioDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 4 and the two hash strings go to RoomOpenHelper, which checks them against the file
    // on open to decide between creating, migrating or validating the schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `product_id` is the only non-TEXT column and, as an AUTOINCREMENT primary key, gets a
        // value from SQLite when a row is inserted without one; every other column is nullable
        // TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cart` (`quantity` TEXT, `category_name` TEXT, `available_denomination` TEXT, `created_at` TEXT, `discount` TEXT, `photo` TEXT, `category_cat_id` TEXT, `product_code` TEXT, `product_name` TEXT, `product_photo` TEXT, `unit` TEXT, `is_deleted` TEXT, `updated_at` TEXT, `rate` TEXT, `product_id` INTEGER PRIMARY KEY AUTOINCREMENT, `cat_id` TEXT, `stock` TEXT, `denomination_id` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same identity string passed to RoomOpenHelper, so a later open can compare
        // the two.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7f66666aa8fe20b57803ffb6a6a6605f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Removes only `cart`; the master table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `cart`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference and the invalidation tracker are set up before user callbacks
        // run, so callbacks that query or observe tables find them ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Describes the expected `cart` layout column by column; `product_id` alone has
        // primary-key position 1, and no foreign keys or indices are expected.
        final HashMap<String, TableInfo.Column> _columnsCart = new HashMap<String, TableInfo.Column>(18);
        _columnsCart.put("quantity", new TableInfo.Column("quantity", "TEXT", false, 0));
        _columnsCart.put("category_name", new TableInfo.Column("category_name", "TEXT", false, 0));
        _columnsCart.put("available_denomination", new TableInfo.Column("available_denomination", "TEXT", false, 0));
        _columnsCart.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0));
        _columnsCart.put("discount", new TableInfo.Column("discount", "TEXT", false, 0));
        _columnsCart.put("photo", new TableInfo.Column("photo", "TEXT", false, 0));
        _columnsCart.put("category_cat_id", new TableInfo.Column("category_cat_id", "TEXT", false, 0));
        _columnsCart.put("product_code", new TableInfo.Column("product_code", "TEXT", false, 0));
        _columnsCart.put("product_name", new TableInfo.Column("product_name", "TEXT", false, 0));
        _columnsCart.put("product_photo", new TableInfo.Column("product_photo", "TEXT", false, 0));
        _columnsCart.put("unit", new TableInfo.Column("unit", "TEXT", false, 0));
        _columnsCart.put("is_deleted", new TableInfo.Column("is_deleted", "TEXT", false, 0));
        _columnsCart.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0));
        _columnsCart.put("rate", new TableInfo.Column("rate", "TEXT", false, 0));
        _columnsCart.put("product_id", new TableInfo.Column("product_id", "INTEGER", false, 1));
        _columnsCart.put("cat_id", new TableInfo.Column("cat_id", "TEXT", false, 0));
        _columnsCart.put("stock", new TableInfo.Column("stock", "TEXT", false, 0));
        _columnsCart.put("denomination_id", new TableInfo.Column("denomination_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCart = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCart = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCart = new TableInfo("cart", _columnsCart, _foreignKeysCart, _indicesCart);
        final TableInfo _existingCart = TableInfo.read(_db, "cart");
        // Any difference between the expected and actual table, such as a missing column or a
        // changed type, stops the open with both layouts in the message.
        if (!_infoCart.equals(_existingCart)) {
          throw new IllegalStateException("Migration didn't properly handle cart(com.belsavio.app.data.model.catlist.DataItem).\n"
                  + " Expected:\n" + _infoCart + "\n"
                  + " Found:\n" + _existingCart);
        }
      }
    }, "7f66666aa8fe20b57803ffb6a6a6605f", "fe090717efb77d625ee3f451ade450e6");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides which SQLite implementation backs the helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to `cart` through this database notify observers registered for that table name.
    return new InvalidationTracker(this, "cart");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because deleting and vacuuming block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `cart`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction closes, so deleted pages are checkpointed out of the
      // write-ahead log before compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so when the caller already holds an outer one,
      // compaction is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BelsavioDao belsavioDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check under the lock keeps two racing threads from each building one.
    if (_belsavioDao != null) {
      return _belsavioDao;
    } else {
      synchronized(this) {
        if(_belsavioDao == null) {
          _belsavioDao = new BelsavioDao_Impl(this);
        }
        return _belsavioDao;
      }
    }
  }
}
