/*
 * Keeps the RoomDatabase it was built with and defines no queries of its own.
 */
package com.belsavio.app.data.db;

import androidx.room.RoomDatabase;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BelsavioDao_Impl implements BelsavioDao {
  private final RoomDatabase __db;

  public BelsavioDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
