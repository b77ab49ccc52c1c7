package com.torvavia.qa.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.Boolean
import kotlin.Int
import kotlin.Long
import kotlin.String
import kotlin.Suppress
import kotlin.Unit
import kotlin.collections.List
import kotlin.collections.MutableList
import kotlin.collections.mutableListOf
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class QaDao_Impl(
  __db: RoomDatabase,
) : QaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCachedCase: EntityInsertAdapter<CachedCase>

  private val __insertAdapterOfPendingStep: EntityInsertAdapter<PendingStep>

  private val __insertAdapterOfPendingFinish: EntityInsertAdapter<PendingFinish>

  private val __insertAdapterOfPendingEvidence: EntityInsertAdapter<PendingEvidence>

  private val __deleteAdapterOfPendingStep: EntityDeleteOrUpdateAdapter<PendingStep>

  private val __deleteAdapterOfPendingFinish: EntityDeleteOrUpdateAdapter<PendingFinish>

  private val __deleteAdapterOfPendingEvidence: EntityDeleteOrUpdateAdapter<PendingEvidence>
  init {
    this.__db = __db
    this.__insertAdapterOfCachedCase = object : EntityInsertAdapter<CachedCase>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `cached_cases` (`id`,`appId`,`title`,`status`,`priority`,`testType`,`cachedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedCase) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.appId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.status)
        statement.bindText(5, entity.priority)
        statement.bindText(6, entity.testType)
        statement.bindLong(7, entity.cachedAt)
      }
    }
    this.__insertAdapterOfPendingStep = object : EntityInsertAdapter<PendingStep>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `pending_steps` (`id`,`runId`,`stepIdx`,`status`,`note`,`evidence`,`remark`,`draft`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingStep) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.runId.toLong())
        statement.bindLong(3, entity.stepIdx.toLong())
        statement.bindText(4, entity.status)
        statement.bindText(5, entity.note)
        statement.bindText(6, entity.evidence)
        val _tmp: Int = if (entity.remark) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.draft) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindLong(9, entity.createdAt)
      }
    }
    this.__insertAdapterOfPendingFinish = object : EntityInsertAdapter<PendingFinish>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `pending_finishes` (`id`,`runId`,`notes`,`createdAt`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingFinish) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.runId.toLong())
        statement.bindText(3, entity.notes)
        statement.bindLong(4, entity.createdAt)
      }
    }
    this.__insertAdapterOfPendingEvidence = object : EntityInsertAdapter<PendingEvidence>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `pending_evidence` (`id`,`localPath`,`runId`,`stepIdx`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingEvidence) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.localPath)
        statement.bindLong(3, entity.runId.toLong())
        statement.bindLong(4, entity.stepIdx.toLong())
        statement.bindLong(5, entity.createdAt)
      }
    }
    this.__deleteAdapterOfPendingStep = object : EntityDeleteOrUpdateAdapter<PendingStep>() {
      protected override fun createQuery(): String = "DELETE FROM `pending_steps` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PendingStep) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfPendingFinish = object : EntityDeleteOrUpdateAdapter<PendingFinish>() {
      protected override fun createQuery(): String = "DELETE FROM `pending_finishes` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PendingFinish) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfPendingEvidence = object : EntityDeleteOrUpdateAdapter<PendingEvidence>() {
      protected override fun createQuery(): String = "DELETE FROM `pending_evidence` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PendingEvidence) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  public override suspend fun putCases(rows: List<CachedCase>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCachedCase.insert(_connection, rows)
  }

  public override suspend fun queueStep(row: PendingStep): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfPendingStep.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun queueFinish(row: PendingFinish): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfPendingFinish.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun queueEvidence(row: PendingEvidence): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfPendingEvidence.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun delete(row: PendingStep): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfPendingStep.handle(_connection, row)
  }

  public override suspend fun delete(row: PendingFinish): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfPendingFinish.handle(_connection, row)
  }

  public override suspend fun delete(row: PendingEvidence): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfPendingEvidence.handle(_connection, row)
  }

  public override suspend fun cachedCases(): List<CachedCase> {
    val _sql: String = "SELECT * FROM cached_cases ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfTestType: Int = getColumnIndexOrThrow(_stmt, "testType")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: MutableList<CachedCase> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedCase
          val _tmpId: Int = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpAppId: String = _stmt.getText(_columnIndexOfAppId)
          val _tmpTitle: String = _stmt.getText(_columnIndexOfTitle)
          val _tmpStatus: String = _stmt.getText(_columnIndexOfStatus)
          val _tmpPriority: String = _stmt.getText(_columnIndexOfPriority)
          val _tmpTestType: String = _stmt.getText(_columnIndexOfTestType)
          val _tmpCachedAt: Long = _stmt.getLong(_columnIndexOfCachedAt)
          _item = CachedCase(_tmpId,_tmpAppId,_tmpTitle,_tmpStatus,_tmpPriority,_tmpTestType,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearCases() {
    val _sql: String = "DELETE FROM cached_cases"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingSteps(): List<PendingStep> {
    val _sql: String = "SELECT * FROM pending_steps ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStepIdx: Int = getColumnIndexOrThrow(_stmt, "stepIdx")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfEvidence: Int = getColumnIndexOrThrow(_stmt, "evidence")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<PendingStep> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingStep
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpRunId: Int = _stmt.getLong(_columnIndexOfRunId).toInt()
          val _tmpStepIdx: Int = _stmt.getLong(_columnIndexOfStepIdx).toInt()
          val _tmpStatus: String = _stmt.getText(_columnIndexOfStatus)
          val _tmpNote: String = _stmt.getText(_columnIndexOfNote)
          val _tmpEvidence: String = _stmt.getText(_columnIndexOfEvidence)
          val _tmpRemark: Boolean
          val _tmp: Int = _stmt.getLong(_columnIndexOfRemark).toInt()
          _tmpRemark = _tmp != 0
          val _tmpDraft: Boolean
          val _tmp_1: Int = _stmt.getLong(_columnIndexOfDraft).toInt()
          _tmpDraft = _tmp_1 != 0
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = PendingStep(_tmpId,_tmpRunId,_tmpStepIdx,_tmpStatus,_tmpNote,_tmpEvidence,_tmpRemark,_tmpDraft,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingFinishes(): List<PendingFinish> {
    val _sql: String = "SELECT * FROM pending_finishes ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<PendingFinish> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingFinish
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpRunId: Int = _stmt.getLong(_columnIndexOfRunId).toInt()
          val _tmpNotes: String = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = PendingFinish(_tmpId,_tmpRunId,_tmpNotes,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingEvidence(): List<PendingEvidence> {
    val _sql: String = "SELECT * FROM pending_evidence ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStepIdx: Int = getColumnIndexOrThrow(_stmt, "stepIdx")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<PendingEvidence> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingEvidence
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpLocalPath: String = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpRunId: Int = _stmt.getLong(_columnIndexOfRunId).toInt()
          val _tmpStepIdx: Int = _stmt.getLong(_columnIndexOfStepIdx).toInt()
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = PendingEvidence(_tmpId,_tmpLocalPath,_tmpRunId,_tmpStepIdx,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun pendingTotal(): Flow<Int> {
    val _sql: String =
        "SELECT (SELECT COUNT(*) FROM pending_steps) + (SELECT COUNT(*) FROM pending_finishes) + (SELECT COUNT(*) FROM pending_evidence)"
    return createFlow(__db, false, arrayOf("pending_steps", "pending_finishes",
        "pending_evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
