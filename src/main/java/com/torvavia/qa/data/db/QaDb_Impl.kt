/*
 * Supplies the concrete database behind QaDb. It creates, drops and validates the four tables,
 * registers them for change tracking, and hands out one lazily built QaDao_Impl. When the database
 * opens, Room calls the hooks on the delegate from createOpenDelegate: createAllTables for a new
 * file, onValidateSchema to compare the tables on disk with the layout expected here, and onOpen
 * to start invalidation tracking. The column lists in createAllTables and onValidateSchema must
 * agree with each other and with the entity classes. Changing one without the others makes
 * validation report a mismatch.
 */
package com.torvavia.qa.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ClassName", "UNCHECKED_CAST", "DEPRECATION")
internal class QaDb_Impl : QaDb() {
  /**
   * The QaDao_Impl is built on the first dao() call and then reused, so every caller on this
   * database shares one instance. Kotlin's default lazy is synchronized, so concurrent first calls
   * still create only one.
   */
  private val _qaDao: Lazy<QaDao> = lazy {
    QaDao_Impl(this)
  }

  /**
   * The version 1 passed here must match version = 1 on QaDb. The first hash string is the same
   * value that createAllTables writes into room_master_table.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "8a2e11d14a224a60082bd4cdb2073f75", "3ed427ae0989f50154b36d6c922057c1") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // cached_cases takes its id from the caller instead of generating one, which is what lets
        // putCases replace a case by its id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_cases` (`id` INTEGER NOT NULL, `appId` TEXT NOT NULL, `title` TEXT NOT NULL, `status` TEXT NOT NULL, `priority` TEXT NOT NULL, `testType` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The three pending tables use AUTOINCREMENT ids, so an entity inserted with the default
        // id 0 receives a fresh id. The Boolean fields remark and draft are stored as INTEGER
        // columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_steps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `runId` INTEGER NOT NULL, `stepIdx` INTEGER NOT NULL, `status` TEXT NOT NULL, `note` TEXT NOT NULL, `evidence` TEXT NOT NULL, `remark` INTEGER NOT NULL, `draft` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_finishes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `runId` INTEGER NOT NULL, `notes` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_evidence` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `localPath` TEXT NOT NULL, `runId` INTEGER NOT NULL, `stepIdx` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Records the schema hash in a single fixed row so a later open can tell whether the file
        // was made with this table layout. INSERT OR REPLACE keeps it to one row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8a2e11d14a224a60082bd4cdb2073f75')")
      }

      // Drops only the four entity tables and leaves room_master_table in place. IF EXISTS stops a
      // table that is already gone from raising an error.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cached_cases`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_steps`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_finishes`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_evidence`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up the invalidation tracker on this connection. Flow queries such as
        // QaDao.pendingTotal depend on it to re-emit after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Removes any FTS sync triggers before a migration. None of these tables is an FTS table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Builds the expected TableInfo for each table in turn and compares it with what read()
      // finds on the connection. It stops at the first mismatch and returns false with an
      // Expected/Found message naming the table and its entity class. It returns true only if all
      // four tables match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCachedCases: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, not-null flag, primary-key position (1 for id,
        // 0 for the other columns), default value and origin. A difference in any of them fails
        // validation.
        _columnsCachedCases.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCases.put("appId", TableInfo.Column("appId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCases.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCases.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCases.put("priority", TableInfo.Column("priority", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCases.put("testType", TableInfo.Column("testType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCases.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // These foreign-key and index sets are empty, so an on-disk table that carries an extra
        // index or foreign key also counts as a mismatch.
        val _foreignKeysCachedCases: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedCases: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedCases: TableInfo = TableInfo("cached_cases", _columnsCachedCases,
            _foreignKeysCachedCases, _indicesCachedCases)
        // read() reports the table as it actually exists in the open file.
        val _existingCachedCases: TableInfo = read(connection, "cached_cases")
        if (!_infoCachedCases.equals(_existingCachedCases)) {
          // Example: if the file's cached_cases lacks the testType column, this returns false with
          // both layouts printed, and the three remaining tables are never checked.
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_cases(com.torvavia.qa.data.db.CachedCase).
              | Expected:
              |""".trimMargin() + _infoCachedCases + """

              | Found:
              |""".trimMargin() + _existingCachedCases)
        }
        // pending_steps is checked for nine columns matching PendingStep, with remark and draft
        // expected as INTEGER, the same as in createAllTables.
        val _columnsPendingSteps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingSteps.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSteps.put("runId", TableInfo.Column("runId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSteps.put("stepIdx", TableInfo.Column("stepIdx", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSteps.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSteps.put("note", TableInfo.Column("note", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSteps.put("evidence", TableInfo.Column("evidence", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSteps.put("remark", TableInfo.Column("remark", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSteps.put("draft", TableInfo.Column("draft", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSteps.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingSteps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingSteps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingSteps: TableInfo = TableInfo("pending_steps", _columnsPendingSteps,
            _foreignKeysPendingSteps, _indicesPendingSteps)
        val _existingPendingSteps: TableInfo = read(connection, "pending_steps")
        if (!_infoPendingSteps.equals(_existingPendingSteps)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_steps(com.torvavia.qa.data.db.PendingStep).
              | Expected:
              |""".trimMargin() + _infoPendingSteps + """

              | Found:
              |""".trimMargin() + _existingPendingSteps)
        }
        // Besides id, pending_finishes holds only runId, notes and createdAt.
        val _columnsPendingFinishes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingFinishes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinishes.put("runId", TableInfo.Column("runId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinishes.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinishes.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingFinishes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingFinishes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingFinishes: TableInfo = TableInfo("pending_finishes",
            _columnsPendingFinishes, _foreignKeysPendingFinishes, _indicesPendingFinishes)
        val _existingPendingFinishes: TableInfo = read(connection, "pending_finishes")
        if (!_infoPendingFinishes.equals(_existingPendingFinishes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_finishes(com.torvavia.qa.data.db.PendingFinish).
              | Expected:
              |""".trimMargin() + _infoPendingFinishes + """

              | Found:
              |""".trimMargin() + _existingPendingFinishes)
        }
        // pending_evidence records a localPath together with the runId and stepIdx it belongs to.
        val _columnsPendingEvidence: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingEvidence.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEvidence.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEvidence.put("runId", TableInfo.Column("runId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEvidence.put("stepIdx", TableInfo.Column("stepIdx", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEvidence.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingEvidence: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingEvidence: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingEvidence: TableInfo = TableInfo("pending_evidence",
            _columnsPendingEvidence, _foreignKeysPendingEvidence, _indicesPendingEvidence)
        val _existingPendingEvidence: TableInfo = read(connection, "pending_evidence")
        if (!_infoPendingEvidence.equals(_existingPendingEvidence)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_evidence(com.torvavia.qa.data.db.PendingEvidence).
              | Expected:
              |""".trimMargin() + _infoPendingEvidence + """

              | Found:
              |""".trimMargin() + _existingPendingEvidence)
        }
        // This line is reached only when all four tables have compared equal.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Registers the four tables for change tracking, which lets pendingTotal re-count whenever any
   * pending table changes. There are no shadow tables or views, so both maps stay empty.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cached_cases",
        "pending_steps", "pending_finishes", "pending_evidence")
  }

  public override fun clearAllTables() {
    // Empties all four tables in one call. The false argument matches the empty foreign-key sets
    // that onValidateSchema expects.
    super.performClear(false, "cached_cases", "pending_steps", "pending_finishes",
        "pending_evidence")
  }

  /**
   * Maps QaDao to the converter classes that QaDao_Impl reports, so Room can check that any
   * required converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(QaDao::class, QaDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this returns an empty set.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * No automatic migrations are defined for this version 1 schema, so the returned list is
       * empty.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reads the lazy field, so repeated calls return the same QaDao_Impl.
   */
  public override fun dao(): QaDao = _qaDao.value
}
