package com.belsavio.app.data.db

/**
 * Returned by AppDatabase.belsavioDao(); it declares no members.
 */
interface BelsavioDao
