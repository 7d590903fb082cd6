/*
 * Stores user tickets in the user_tickets table and reads them back together with their rows from
 * user_ticket_balls. Each write runs in its own transaction. Whole-entity writes go through
 * insertion, update and deletion adapters that bind every column. Field-level writes acquire a
 * reusable shared statement, bind it, execute it and release it. Reads query the tickets, register
 * each ticket id as an empty list in a LongSparseArray, fill all those lists with batched IN
 * queries in __fetchUserTicketBalls, then rewind the cursor and build UserTicketWithBalls objects.
 * Every DAO method except getRequiredConverters first asserts that it is not running inside a
 * suspending transaction.
 */
package uk.co.solrinex.multiapp.data.local.db.dao;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.co.solrinex.multiapp.data.local.db.converters.DateTypeConverter;
import uk.co.solrinex.multiapp.data.local.db.entities.UserTicketBallEntity;
import uk.co.solrinex.multiapp.data.local.db.entities.UserTicketEntity;
import uk.co.solrinex.multiapp.data.local.db.views.UserTicketWithBalls;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserTicketDao_Impl implements UserTicketDao {
  // Database that every statement, cursor and transaction in this class runs against.
  private final RoomDatabase __db;

  // Adapter behind the single-entity insert. With OR REPLACE, a row whose id is already taken is
  // overwritten instead of failing.
  private final EntityInsertionAdapter<UserTicketEntity> __insertionAdapterOfUserTicketEntity;

  // Adapter behind the varargs insert. With OR ABORT, a conflicting id throws, and the exception
  // skips setTransactionSuccessful, so every row of that call is rolled back.
  private final EntityInsertionAdapter<UserTicketEntity> __insertionAdapterOfUserTicketEntity_1;

  // Converts the entity's Date timestamp to the Long stored in the timestamp column and back
  // again. It is shared by all three binding adapters and by every read method.
  private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();

  // Deletes by primary key only, so every field of the passed entity except its id is ignored.
  private final EntityDeletionOrUpdateAdapter<UserTicketEntity> __deletionAdapterOfUserTicketEntity;

  // Rewrites every column of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<UserTicketEntity> __updateAdapterOfUserTicketEntity;

  // This field and the shared statements below are acquired and released on each call, so their
  // compiled statements can be reused across calls.
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteGeneratedTickets;

  private final SharedSQLiteStatement __preparedStmtOfSaveGeneratedTicket;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfRevertSavedGeneratedTicket;

  // Builds all adapters and shared statements once per database. They hold only their SQL until a
  // method first needs them.
  public UserTicketDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserTicketEntity = new EntityInsertionAdapter<UserTicketEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so an entity with id 0 is not stored under key 0. Any
        // other id, say 7, is written as given and replaces an existing row 7.
        return "INSERT OR REPLACE INTO `user_tickets` (`lottery_id`,`name`,`ogName`,`saved_to_checker`,`generated`,`days`,`timestamp`,`id`,`ticket_options`) VALUES (?,?,?,?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserTicketEntity value) {
        // Placeholder positions 1 to 9 follow the column list in createQuery exactly. Reordering
        // one side without the other would write values into the wrong columns.
        stmt.bindLong(1, value.getLotteryId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getOgName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOgName());
        }
        // Booleans are stored as 1 or 0. The readers treat any nonzero value as true.
        stmt.bindLong(4, value.getSavedToChecker() ? 1 : 0);
        stmt.bindLong(5, value.getGenerated() ? 1 : 0);
        if (value.getDays() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDays());
        }
        // When the converter yields null, the timestamp column is set to SQL NULL instead of a
        // number.
        final Long _timestampMillis = __dateTypeConverter.toLong(value.getTimestamp());
        if (_timestampMillis == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _timestampMillis);
        }
        // The id goes into the slot wrapped by nullif, so 0 here becomes NULL in the statement.
        stmt.bindLong(8, value.getId());
        if (value.getTicketOptions() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTicketOptions());
        }
      }
    };
    this.__insertionAdapterOfUserTicketEntity_1 = new EntityInsertionAdapter<UserTicketEntity>(__db) {
      @Override
      public String createQuery() {
        // Same columns and bindings as the REPLACE adapter, but a key conflict aborts the
        // statement instead of overwriting the row.
        return "INSERT OR ABORT INTO `user_tickets` (`lottery_id`,`name`,`ogName`,`saved_to_checker`,`generated`,`days`,`timestamp`,`id`,`ticket_options`) VALUES (?,?,?,?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserTicketEntity value) {
        stmt.bindLong(1, value.getLotteryId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getOgName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOgName());
        }
        stmt.bindLong(4, value.getSavedToChecker() ? 1 : 0);
        stmt.bindLong(5, value.getGenerated() ? 1 : 0);
        if (value.getDays() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDays());
        }
        final Long _timestampMillis = __dateTypeConverter.toLong(value.getTimestamp());
        if (_timestampMillis == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _timestampMillis);
        }
        stmt.bindLong(8, value.getId());
        if (value.getTicketOptions() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTicketOptions());
        }
      }
    };
    this.__deletionAdapterOfUserTicketEntity = new EntityDeletionOrUpdateAdapter<UserTicketEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `user_tickets` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserTicketEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfUserTicketEntity = new EntityDeletionOrUpdateAdapter<UserTicketEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is also written back from the entity. Since the WHERE clause matches that same
        // id, the key never actually changes. An entity whose id has no row updates nothing and
        // raises no error.
        return "UPDATE OR ABORT `user_tickets` SET `lottery_id` = ?,`name` = ?,`ogName` = ?,`saved_to_checker` = ?,`generated` = ?,`days` = ?,`timestamp` = ?,`id` = ?,`ticket_options` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserTicketEntity value) {
        stmt.bindLong(1, value.getLotteryId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getOgName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOgName());
        }
        stmt.bindLong(4, value.getSavedToChecker() ? 1 : 0);
        stmt.bindLong(5, value.getGenerated() ? 1 : 0);
        if (value.getDays() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDays());
        }
        final Long _timestampMillis = __dateTypeConverter.toLong(value.getTimestamp());
        if (_timestampMillis == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _timestampMillis);
        }
        stmt.bindLong(8, value.getId());
        if (value.getTicketOptions() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTicketOptions());
        }
        // Slot 10 feeds the WHERE clause and must carry the same id as slot 8.
        stmt.bindLong(10, value.getId());
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only name, days and ticket_options. Lottery id, both flags and the timestamp
        // stay as stored.
        return "UPDATE user_tickets SET name = ?, days = ?, ticket_options = ? WHERE id = ?";
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM user_tickets WHERE id = ?";
      }
    };
    this.__preparedStmtOfDeleteGeneratedTickets = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every generated ticket of one lottery, including those whose saved_to_checker is
        // 1.
        return "DELETE FROM user_tickets WHERE lottery_id = ? AND generated = 1";
      }
    };
    this.__preparedStmtOfSaveGeneratedTicket = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Marks a ticket as saved and sets its name in one statement, so both changes land
        // together.
        return "UPDATE user_tickets SET saved_to_checker = 1, name = ? WHERE id = ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM user_tickets";
      }
    };
    this.__preparedStmtOfRevertSavedGeneratedTicket = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears only the saved flag. The name set by saveGeneratedTicket stays in the row.
        return "UPDATE user_tickets SET saved_to_checker = 0 WHERE id = ?";
      }
    };
  }

  @Override
  public long insert(final UserTicketEntity obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfUserTicketEntity.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final UserTicketEntity... obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserTicketEntity_1.insert(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final UserTicketEntity obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfUserTicketEntity.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final UserTicketEntity obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfUserTicketEntity.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final String name, final long ticketId, final String days,
      final String ticketOptions) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    if (name == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, name);
    }
    if (days == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, days);
    }
    if (ticketOptions == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, ticketOptions);
    }
    _stmt.bindLong(4, ticketId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the statement for reuse even when execution throws.
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public void deleteById(final long ticketId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    _stmt.bindLong(1, ticketId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void deleteGeneratedTickets(final long lotteryId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGeneratedTickets.acquire();
    _stmt.bindLong(1, lotteryId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteGeneratedTickets.release(_stmt);
    }
  }

  @Override
  public void saveGeneratedTicket(final long ticketId, final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSaveGeneratedTicket.acquire();
    if (name == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, name);
    }
    _stmt.bindLong(2, ticketId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSaveGeneratedTicket.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void revertSavedGeneratedTicket(final long ticketId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRevertSavedGeneratedTicket.acquire();
    _stmt.bindLong(1, ticketId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRevertSavedGeneratedTicket.release(_stmt);
    }
  }

  @Override
  public List<UserTicketWithBalls> getGeneratedTickets(final long lotteryId) {
    final String _sql = "SELECT * FROM user_tickets WHERE lottery_id = ? AND generated = 1 ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, lotteryId);
    __db.assertNotSuspendingTransaction();
    // The cursor is read twice: first to collect ids, then to build results.
    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
    try {
      // SELECT * leaves column order to the table, so indexes are looked up by name. A missing
      // column throws here, before any row is read.
      final int _cursorIndexOfLotteryId = CursorUtil.getColumnIndexOrThrow(_cursor, "lottery_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfOgName = CursorUtil.getColumnIndexOrThrow(_cursor, "ogName");
      final int _cursorIndexOfSavedToChecker = CursorUtil.getColumnIndexOrThrow(_cursor, "saved_to_checker");
      final int _cursorIndexOfGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "generated");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTicketOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_options");
      // Maps each ticket id to the list its balls will be added to. This first pass only creates
      // the lists.
      final LongSparseArray<ArrayList<UserTicketBallEntity>> _collectionUserTicketBalls = new LongSparseArray<ArrayList<UserTicketBallEntity>>();
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
        ArrayList<UserTicketBallEntity> _tmpUserTicketBallsCollection = _collectionUserTicketBalls.get(_tmpKey);
        // A repeated id reuses its existing list, so each key is queried only once.
        if (_tmpUserTicketBallsCollection == null) {
          _tmpUserTicketBallsCollection = new ArrayList<UserTicketBallEntity>();
          _collectionUserTicketBalls.put(_tmpKey, _tmpUserTicketBallsCollection);
        }
      }
      // Rewinds to before the first row so the second loop's moveToNext starts again at row 0.
      // Without this the loop would find the cursor exhausted and return an empty list.
      _cursor.moveToPosition(-1);
      // Fills the lists in place. The map values are the same list objects read back below.
      __fetchUserTicketBalls(_collectionUserTicketBalls);
      // The cursor's row count sizes the result list, which will hold one entry per row.
      final List<UserTicketWithBalls> _result = new ArrayList<UserTicketWithBalls>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpLotteryId = _cursor.getLong(_cursorIndexOfLotteryId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpOgName;
        if (_cursor.isNull(_cursorIndexOfOgName)) {
          _tmpOgName = null;
        } else {
          _tmpOgName = _cursor.getString(_cursorIndexOfOgName);
        }
        // Any nonzero stored value reads as true, matching the 1/0 the adapters write.
        final boolean _tmpSavedToChecker = _cursor.getInt(_cursorIndexOfSavedToChecker) != 0;
        final boolean _tmpGenerated = _cursor.getInt(_cursorIndexOfGenerated) != 0;
        final String _tmpDays;
        if (_cursor.isNull(_cursorIndexOfDays)) {
          _tmpDays = null;
        } else {
          _tmpDays = _cursor.getString(_cursorIndexOfDays);
        }
        final Long _timestampMillis;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _timestampMillis = null;
        } else {
          _timestampMillis = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // A NULL timestamp column reaches the converter as a null Long.
        final Date _tmpTimestamp = __dateTypeConverter.toDate(_timestampMillis);
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpTicketOptions;
        if (_cursor.isNull(_cursorIndexOfTicketOptions)) {
          _tmpTicketOptions = null;
        } else {
          _tmpTicketOptions = _cursor.getString(_cursorIndexOfTicketOptions);
        }
        final UserTicketEntity _tmpUserTicket = new UserTicketEntity(_tmpLotteryId,_tmpName,_tmpOgName,_tmpSavedToChecker,_tmpGenerated,_tmpDays,_tmpTimestamp,_tmpId,_tmpTicketOptions);
        // Every row's id was registered in the first pass, so this lookup finds a list. The null
        // branch only keeps balls from ever being null.
        ArrayList<UserTicketBallEntity> _tmpBallsCollection = _collectionUserTicketBalls.get(_cursor.getLong(_cursorIndexOfId));
        if (_tmpBallsCollection == null) {
          _tmpBallsCollection = new ArrayList<UserTicketBallEntity>();
        }
        final UserTicketWithBalls _item = new UserTicketWithBalls();
        _item.userTicket = _tmpUserTicket;
        _item.balls = _tmpBallsCollection;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UserTicketWithBalls> getTickets() {
    // Each column is aliased explicitly, so positions 0 to 8 are fixed and the loops below read by
    // position instead of looking up names.
    final String _sql = "SELECT `user_tickets`.`lottery_id` AS `lottery_id`, `user_tickets`.`name` AS `name`, `user_tickets`.`ogName` AS `ogName`, `user_tickets`.`saved_to_checker` AS `saved_to_checker`, `user_tickets`.`generated` AS `generated`, `user_tickets`.`days` AS `days`, `user_tickets`.`timestamp` AS `timestamp`, `user_tickets`.`id` AS `id`, `user_tickets`.`ticket_options` AS `ticket_options` FROM user_tickets WHERE (generated = 0 || saved_to_checker = 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
    try {
      final LongSparseArray<ArrayList<UserTicketBallEntity>> _collectionUserTicketBalls = new LongSparseArray<ArrayList<UserTicketBallEntity>>();
      while (_cursor.moveToNext()) {
        // Position 7 is the id column in the SELECT list above.
        final long _tmpKey = _cursor.getLong(7);
        ArrayList<UserTicketBallEntity> _tmpUserTicketBallsCollection = _collectionUserTicketBalls.get(_tmpKey);
        if (_tmpUserTicketBallsCollection == null) {
          _tmpUserTicketBallsCollection = new ArrayList<UserTicketBallEntity>();
          _collectionUserTicketBalls.put(_tmpKey, _tmpUserTicketBallsCollection);
        }
      }
      _cursor.moveToPosition(-1);
      __fetchUserTicketBalls(_collectionUserTicketBalls);
      final List<UserTicketWithBalls> _result = new ArrayList<UserTicketWithBalls>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Positions 0 to 8 follow the aliased column order: lottery_id, name, ogName,
        // saved_to_checker, generated, days, timestamp, id, ticket_options.
        final long _tmpLotteryId = _cursor.getLong(0);
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpOgName;
        if (_cursor.isNull(2)) {
          _tmpOgName = null;
        } else {
          _tmpOgName = _cursor.getString(2);
        }
        final boolean _tmpSavedToChecker = _cursor.getInt(3) != 0;
        final boolean _tmpGenerated = _cursor.getInt(4) != 0;
        final String _tmpDays;
        if (_cursor.isNull(5)) {
          _tmpDays = null;
        } else {
          _tmpDays = _cursor.getString(5);
        }
        final Long _timestampMillis;
        if (_cursor.isNull(6)) {
          _timestampMillis = null;
        } else {
          _timestampMillis = _cursor.getLong(6);
        }
        final Date _tmpTimestamp = __dateTypeConverter.toDate(_timestampMillis);
        final long _tmpId = _cursor.getLong(7);
        final String _tmpTicketOptions;
        if (_cursor.isNull(8)) {
          _tmpTicketOptions = null;
        } else {
          _tmpTicketOptions = _cursor.getString(8);
        }
        final UserTicketEntity _tmpUserTicket = new UserTicketEntity(_tmpLotteryId,_tmpName,_tmpOgName,_tmpSavedToChecker,_tmpGenerated,_tmpDays,_tmpTimestamp,_tmpId,_tmpTicketOptions);
        // The lookup uses position 7 again, the same id key registered in the first pass.
        ArrayList<UserTicketBallEntity> _tmpBallsCollection = _collectionUserTicketBalls.get(_cursor.getLong(7));
        if (_tmpBallsCollection == null) {
          _tmpBallsCollection = new ArrayList<UserTicketBallEntity>();
        }
        final UserTicketWithBalls _item = new UserTicketWithBalls();
        _item.userTicket = _tmpUserTicket;
        _item.balls = _tmpBallsCollection;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserTicketWithBalls getTicket(final long ticketId) {
    // Returns the ticket with this id and its balls, or null when no row matches.
    final String _sql = "SELECT * FROM user_tickets WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, ticketId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
    try {
      final int _cursorIndexOfLotteryId = CursorUtil.getColumnIndexOrThrow(_cursor, "lottery_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfOgName = CursorUtil.getColumnIndexOrThrow(_cursor, "ogName");
      final int _cursorIndexOfSavedToChecker = CursorUtil.getColumnIndexOrThrow(_cursor, "saved_to_checker");
      final int _cursorIndexOfGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "generated");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTicketOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_options");
      final LongSparseArray<ArrayList<UserTicketBallEntity>> _collectionUserTicketBalls = new LongSparseArray<ArrayList<UserTicketBallEntity>>();
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
        ArrayList<UserTicketBallEntity> _tmpUserTicketBallsCollection = _collectionUserTicketBalls.get(_tmpKey);
        if (_tmpUserTicketBallsCollection == null) {
          _tmpUserTicketBallsCollection = new ArrayList<UserTicketBallEntity>();
          _collectionUserTicketBalls.put(_tmpKey, _tmpUserTicketBallsCollection);
        }
      }
      _cursor.moveToPosition(-1);
      __fetchUserTicketBalls(_collectionUserTicketBalls);
      final UserTicketWithBalls _result;
      // After the rewind only the first row is built. An empty cursor makes moveToFirst false, and
      // the result is null.
      if(_cursor.moveToFirst()) {
        final long _tmpLotteryId = _cursor.getLong(_cursorIndexOfLotteryId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpOgName;
        if (_cursor.isNull(_cursorIndexOfOgName)) {
          _tmpOgName = null;
        } else {
          _tmpOgName = _cursor.getString(_cursorIndexOfOgName);
        }
        final boolean _tmpSavedToChecker = _cursor.getInt(_cursorIndexOfSavedToChecker) != 0;
        final boolean _tmpGenerated = _cursor.getInt(_cursorIndexOfGenerated) != 0;
        final String _tmpDays;
        if (_cursor.isNull(_cursorIndexOfDays)) {
          _tmpDays = null;
        } else {
          _tmpDays = _cursor.getString(_cursorIndexOfDays);
        }
        final Long _timestampMillis;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _timestampMillis = null;
        } else {
          _timestampMillis = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final Date _tmpTimestamp = __dateTypeConverter.toDate(_timestampMillis);
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpTicketOptions;
        if (_cursor.isNull(_cursorIndexOfTicketOptions)) {
          _tmpTicketOptions = null;
        } else {
          _tmpTicketOptions = _cursor.getString(_cursorIndexOfTicketOptions);
        }
        final UserTicketEntity _tmpUserTicket = new UserTicketEntity(_tmpLotteryId,_tmpName,_tmpOgName,_tmpSavedToChecker,_tmpGenerated,_tmpDays,_tmpTimestamp,_tmpId,_tmpTicketOptions);
        ArrayList<UserTicketBallEntity> _tmpBallsCollection = _collectionUserTicketBalls.get(_cursor.getLong(_cursorIndexOfId));
        if (_tmpBallsCollection == null) {
          _tmpBallsCollection = new ArrayList<UserTicketBallEntity>();
        }
        final UserTicketWithBalls _item = new UserTicketWithBalls();
        _item.userTicket = _tmpUserTicket;
        _item.balls = _tmpBallsCollection;
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserTicketWithBalls getLastGenerated(final long lotteryId) {
    // Runs the same query as getGeneratedTickets. The first pass registers every matching id, so
    // balls are loaded for all of them before only the newest row is built.
    final String _sql = "SELECT * FROM user_tickets WHERE lottery_id = ? AND generated = 1 ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, lotteryId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
    try {
      final int _cursorIndexOfLotteryId = CursorUtil.getColumnIndexOrThrow(_cursor, "lottery_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfOgName = CursorUtil.getColumnIndexOrThrow(_cursor, "ogName");
      final int _cursorIndexOfSavedToChecker = CursorUtil.getColumnIndexOrThrow(_cursor, "saved_to_checker");
      final int _cursorIndexOfGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "generated");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTicketOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_options");
      final LongSparseArray<ArrayList<UserTicketBallEntity>> _collectionUserTicketBalls = new LongSparseArray<ArrayList<UserTicketBallEntity>>();
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
        ArrayList<UserTicketBallEntity> _tmpUserTicketBallsCollection = _collectionUserTicketBalls.get(_tmpKey);
        if (_tmpUserTicketBallsCollection == null) {
          _tmpUserTicketBallsCollection = new ArrayList<UserTicketBallEntity>();
          _collectionUserTicketBalls.put(_tmpKey, _tmpUserTicketBallsCollection);
        }
      }
      _cursor.moveToPosition(-1);
      __fetchUserTicketBalls(_collectionUserTicketBalls);
      final UserTicketWithBalls _result;
      // The first row is the one with the latest timestamp because of the DESC ordering. When the
      // lottery has no generated tickets, the result is null.
      if(_cursor.moveToFirst()) {
        final long _tmpLotteryId = _cursor.getLong(_cursorIndexOfLotteryId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpOgName;
        if (_cursor.isNull(_cursorIndexOfOgName)) {
          _tmpOgName = null;
        } else {
          _tmpOgName = _cursor.getString(_cursorIndexOfOgName);
        }
        final boolean _tmpSavedToChecker = _cursor.getInt(_cursorIndexOfSavedToChecker) != 0;
        final boolean _tmpGenerated = _cursor.getInt(_cursorIndexOfGenerated) != 0;
        final String _tmpDays;
        if (_cursor.isNull(_cursorIndexOfDays)) {
          _tmpDays = null;
        } else {
          _tmpDays = _cursor.getString(_cursorIndexOfDays);
        }
        final Long _timestampMillis;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _timestampMillis = null;
        } else {
          _timestampMillis = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final Date _tmpTimestamp = __dateTypeConverter.toDate(_timestampMillis);
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpTicketOptions;
        if (_cursor.isNull(_cursorIndexOfTicketOptions)) {
          _tmpTicketOptions = null;
        } else {
          _tmpTicketOptions = _cursor.getString(_cursorIndexOfTicketOptions);
        }
        final UserTicketEntity _tmpUserTicket = new UserTicketEntity(_tmpLotteryId,_tmpName,_tmpOgName,_tmpSavedToChecker,_tmpGenerated,_tmpDays,_tmpTimestamp,_tmpId,_tmpTicketOptions);
        ArrayList<UserTicketBallEntity> _tmpBallsCollection = _collectionUserTicketBalls.get(_cursor.getLong(_cursorIndexOfId));
        if (_tmpBallsCollection == null) {
          _tmpBallsCollection = new ArrayList<UserTicketBallEntity>();
        }
        final UserTicketWithBalls _item = new UserTicketWithBalls();
        _item.userTicket = _tmpUserTicket;
        _item.balls = _tmpBallsCollection;
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list. The date converter is created directly as a field rather than supplied
  // from outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Adds each user_ticket_balls row to the list stored under its ticket_id in _map. It works by
  // side effect and returns nothing.
  private void __fetchUserTicketBalls(
      final LongSparseArray<ArrayList<UserTicketBallEntity>> _map) {
    // An empty map returns at once, so no query with an empty IN () is ever built.
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys would exceed the bind-argument limit, so they are split into chunks. For
    // example, 2100 ids with a limit of 999 are fetched as chunks of 999, 999 and 102.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<UserTicketBallEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<UserTicketBallEntity>>(
          RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Each chunk holds the caller's own list objects, so the recursive call fills the original
        // lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is fetched and then replaced with a fresh, empty one.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchUserTicketBalls(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<UserTicketBallEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Fetches the leftover partial chunk. It is skipped when the key count divides evenly into
      // full chunks.
      if (_tmpIndex > 0) {
        __fetchUserTicketBalls(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `ticket_id`,`value`,`ballId`,`id` FROM `user_ticket_balls` WHERE `ticket_id` IN (");
    final int _inputSize = _map.size();
    // Adds one placeholder per key. At this point the key count is within the bind limit.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // Binds the keys in the map's index order, starting at argument 1.
    for (int i = 0; i < _map.size(); i++) {
      _stmt.bindLong(_argIndex, _map.keyAt(i));
      _argIndex++;
    }
    // The false flag here differs from the ticket reads, which pass true.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex gives -1 instead of throwing when the column is missing. In that case the
      // method returns and leaves every list empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "ticket_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Fixed positions follow the explicit column list in the SELECT built above.
      final int _cursorIndexOfTicketId = 0;
      final int _cursorIndexOfValue = 1;
      final int _cursorIndexOfBallId = 2;
      final int _cursorIndexOfId = 3;
      while(_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        // A row whose ticket_id has no list in this map gets null here and is skipped.
        ArrayList<UserTicketBallEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final long _tmpTicketId = _cursor.getLong(_cursorIndexOfTicketId);
          final String _tmpValue;
          if (_cursor.isNull(_cursorIndexOfValue)) {
            _tmpValue = null;
          } else {
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
          }
          final int _tmpBallId = _cursor.getInt(_cursorIndexOfBallId);
          final long _tmpId = _cursor.getLong(_cursorIndexOfId);
          // Each ball row is appended in cursor order to its ticket's list.
          _tmpRelation.add(new UserTicketBallEntity(_tmpTicketId,_tmpValue,_tmpBallId,_tmpId));
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
