/*
 * Provides one process-wide Room database, at schema version 1, that holds the cached-case table
 * and the three pending-queue tables. It is built on first use from the application context, using
 * double-checked locking on the companion.
 */
package com.torvavia.qa.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CachedCase::class, PendingStep::class, PendingFinish::class, PendingEvidence::class], version = 1)
abstract class QaDb : RoomDatabase() {
    abstract fun dao(): QaDao

    companion object {
        @Volatile private var instance: QaDb? = null
        fun get(context: Context): QaDb = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, QaDb::class.java, "finiteqa.db")
                .build().also { instance = it }
        }
    }
}
