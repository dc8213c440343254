package com.belsavio.app.data.db

import androidx.room.RoomDatabase

abstract class AppDatabase: RoomDatabase() {

    private var INSTANCE:AppDatabase? = null

    /**
     * Abstract, so the RoomDatabase implementation supplies the BelsavioDao instance.
     */
    abstract fun belsavioDao():BelsavioDao
}
