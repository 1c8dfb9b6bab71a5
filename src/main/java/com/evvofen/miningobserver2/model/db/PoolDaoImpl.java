/*
 * Stores pools and their coins in SQLite through Room and reads them back as PoolDetails objects.
 * Writes use the two insertion adapters and the two shared DELETE statements, each inside its own
 * transaction. The adapters use INSERT OR REPLACE, so a row with the same key is overwritten.
 * Reading runs two queries in one transaction: the pools ordered by title, then every coin whose
 * poolId matches, which is added to per-pool lists the PoolDetails already hold. deleteAll and
 * insertPoolWithCoins run the parent class's logic inside one outer transaction, so everything it
 * writes commits or rolls back as one unit.
 */
package com.evvofen.miningobserver2.model.db;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evvofen.v.miningobserver2.model.pool.Coin;
import com.evvofen.v.miningobserver2.model.pool.Pool;
import com.evvofen.v.miningobserver2.model.pool.PoolDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class PoolDaoImpl extends PoolDao {
    /**
     * Every statement and transaction goes through this database, and the adapters and shared
     * statements below are bound to it.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfPool;

    private final EntityInsertionAdapter __insertionAdapterOfCoin;

    /**
     * A shared statement compiles its DELETE once and hands out a reusable statement through
     * acquire and release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteCoin;

    private final SharedSQLiteStatement __preparedStmtOfDeletePool;

    public PoolDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPool = new EntityInsertionAdapter<Pool>(__db) {
            @Override
            public String createQuery() {
                // Pool ids are bound as given, so a Pool with id 0 is stored under id 0, unlike
                // the Coin insert below.
                return "INSERT OR REPLACE INTO `Pool`(`id`,`title`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Pool value) {
                // Parameter indexes are 1-based and follow the column order in the query; a
                // missing title binds NULL.
                stmt.bindLong(1, value.getId());
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
            }
        };
        this.__insertionAdapterOfCoin = new EntityInsertionAdapter<Coin>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so a Coin that still has id 0 is not
                // written under id 0; any other id replaces the row that already holds it.
                return "INSERT OR REPLACE INTO `Coin`(`id`,`title`,`apiUrl`,`extUrl`,`hashDivider`,`balanceDivider`,`payoutDivider`,`poolId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Coin value) {
                // Bind order must match the eight columns above: id, then the name into title, the
                // two URLs, the three dividers, then poolId.
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getApiUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getApiUrl());
                }
                if (value.getExtUrl() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getExtUrl());
                }
                stmt.bindDouble(5, value.getHashDivider());
                stmt.bindDouble(6, value.getBalanceDivider());
                stmt.bindDouble(7, value.getPayoutDivider());
                stmt.bindLong(8, value.getPoolId());
            }
        };
        this.__preparedStmtOfDeleteCoin = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so it removes every coin row.
                final String query = "DELETE from coin";
                return query;
            }
        };
        this.__preparedStmtOfDeletePool = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String query = "DELETE from pool";
                return query;
            }
        };
    }

    /**
     * Fills, in place, the coin lists held as map values, keyed by pool id. It returns nothing
     * because callers already hold those same list objects. Keys that match no coin keep whatever
     * their list held before, an empty list when it comes from getAllPoolsWithCoins.
     */
    private void loadCoinsByPoolId(final ArrayMap<Long, ArrayList<Coin>> _map) {
        final Set<Long> __mapKeySet = _map.keySet();
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // When there are too many keys for one IN clause, the map is split into chunks of at most
        // MAX_BIND_PARAMETER_CNT and each chunk goes through a recursive call. With a limit L and
        // 2L + 5 keys, two full chunks are sent inside the loop and the last 5 after it. The
        // chunks reuse the same ArrayList values, so loading a chunk fills the caller's lists.
        if (_map.size() > androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            ArrayMap<Long, ArrayList<Coin>> _tmpInnerMap = new ArrayMap(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                    loadCoinsByPoolId(_tmpInnerMap);
                    // A fresh map is needed because the previous one was just handed to the
                    // recursive call.
                    _tmpInnerMap = new ArrayMap(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
                    _tmpIndex = 0;
                }
            }
            // Sends the final partial chunk; it is skipped when the key count is an exact multiple
            // of the limit.
            if (_tmpIndex > 0) {
                loadCoinsByPoolId(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `id`,`title`,`apiUrl`,`extUrl`,`hashDivider`,`balanceDivider`,`payoutDivider`,`poolId` FROM `Coin` WHERE `poolId` IN (");
        final int _inputSize = __mapKeySet.size();
        // Adds one placeholder per key: for example, three keys give IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final int _argCount = 0 + _inputSize;
        final String _sql = _stringBuilder.toString();
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Binds keys in key-set iteration order starting at index 1, matching the placeholders one
        // to one.
        for (Long _item : __mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        final Cursor _cursor = __db.query(_stmt);
        try {
            final int _itemKeyIndex = _cursor.getColumnIndex("poolId");
            // Without a poolId column, rows can't be matched to lists, so the lists are left as
            // they are.
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfApiUrl = _cursor.getColumnIndexOrThrow("apiUrl");
            final int _cursorIndexOfExtUrl = _cursor.getColumnIndexOrThrow("extUrl");
            final int _cursorIndexOfHashDivider = _cursor.getColumnIndexOrThrow("hashDivider");
            final int _cursorIndexOfBalanceDivider = _cursor.getColumnIndexOrThrow("balanceDivider");
            final int _cursorIndexOfPayoutDivider = _cursor.getColumnIndexOrThrow("payoutDivider");
            final int _cursorIndexOfPoolId = _cursor.getColumnIndexOrThrow("poolId");
            while (_cursor.moveToNext()) {
                // Rows with a NULL poolId, or a poolId not in the map, are skipped; each other row
                // becomes a Coin appended to its pool's list.
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final long _tmpKey = _cursor.getLong(_itemKeyIndex);
                    final ArrayList<Coin> _tmpRelation = _map.get(_tmpKey);
                    if (_tmpRelation != null) {
                        final Coin _item_1;
                        _item_1 = new Coin();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item_1.setId(_tmpId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        _item_1.setName(_tmpName);
                        final String _tmpApiUrl;
                        _tmpApiUrl = _cursor.getString(_cursorIndexOfApiUrl);
                        _item_1.setApiUrl(_tmpApiUrl);
                        final String _tmpExtUrl;
                        _tmpExtUrl = _cursor.getString(_cursorIndexOfExtUrl);
                        _item_1.setExtUrl(_tmpExtUrl);
                        final double _tmpHashDivider;
                        _tmpHashDivider = _cursor.getDouble(_cursorIndexOfHashDivider);
                        _item_1.setHashDivider(_tmpHashDivider);
                        final double _tmpBalanceDivider;
                        _tmpBalanceDivider = _cursor.getDouble(_cursorIndexOfBalanceDivider);
                        _item_1.setBalanceDivider(_tmpBalanceDivider);
                        final double _tmpPayoutDivider;
                        _tmpPayoutDivider = _cursor.getDouble(_cursorIndexOfPayoutDivider);
                        _item_1.setPayoutDivider(_tmpPayoutDivider);
                        final long _tmpPoolId;
                        _tmpPoolId = _cursor.getLong(_cursorIndexOfPoolId);
                        _item_1.setPoolId(_tmpPoolId);
                        _tmpRelation.add(_item_1);
                    }
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if a getter throws.
            _cursor.close();
        }
    }

    @Override
    void deleteAllCoins() {
        // The shared statement is acquired before the transaction and released in finally, after
        // endTransaction, so it goes back for reuse whether or not the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCoin.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteCoin.release(_stmt);
        }
    }

    @Override
    void deleteAllPools() {
        // Uses the same acquire, transaction and release order as deleteAllCoins, applied to the
        // pool table.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePool.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeletePool.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        // Transactions nest, so transactions opened by the parent's calls join this one; the
        // changes are committed only when this outer transaction ends after
        // setTransactionSuccessful.
        __db.beginTransaction();
        try {
            super.deleteAll();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<PoolDetails> getAllPoolsWithCoins() {
        // Pools come back sorted by title, and their coins are loaded afterwards in the same
        // transaction, so both reads see the same database state.
        final String _sql = "SELECT * FROM Pool ORDER BY title";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.beginTransaction();
        try {
            final Cursor _cursor = __db.query(_statement);
            try {
                // Maps each pool id to the coin list shared with its PoolDetails;
                // loadCoinsByPoolId fills these lists later.
                final ArrayMap<Long, ArrayList<Coin>> _collectionPools = new ArrayMap<Long, ArrayList<Coin>>();
                final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
                final List<PoolDetails> _result = new ArrayList<PoolDetails>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final Pool _item;
                    // A Pool is built unless both id and title are NULL; in that case the
                    // PoolDetails gets a null pool.
                    if ( !(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfTitle)) ) {
                        _item = new Pool();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        _item.setTitle(_tmpTitle);
                    }  else  {
                        _item = null;
                    }
                    final PoolDetails _item_1;
                    _item_1 = new PoolDetails();
                    // When the id is present, the PoolDetails receives the map's list for that id,
                    // so two rows with the same id would share one list. A NULL id leaves the
                    // coins unset.
                    if (!_cursor.isNull(_cursorIndexOfId)) {
                        final Long _tmpKey = _cursor.getLong(_cursorIndexOfId);
                        ArrayList<Coin> _tmpCoinsCollection = _collectionPools.get(_tmpKey);
                        if (_tmpCoinsCollection == null) {
                            _tmpCoinsCollection = new ArrayList<Coin>();
                            _collectionPools.put(_tmpKey, _tmpCoinsCollection);
                        }
                        _item_1.setCoins(_tmpCoinsCollection);
                    }
                    _item_1.setPool(_item);
                    _result.add(_item_1);
                }
                // Runs after every pool row is read, so all pool ids are known and one query per
                // chunk loads every coin instead of one query per pool.
                loadCoinsByPoolId(_collectionPools);
                // Marked successful only after the coins are loaded; an exception before this
                // point ends the transaction without success.
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    void insertCoin(Coin coin) {
        __db.beginTransaction();
        try {
            // Uses INSERT OR REPLACE, so inserting a coin whose id already exists overwrites that
            // row.
            __insertionAdapterOfCoin.insert(coin);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    void insertPool(Pool pool) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfPool.insert(pool);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertPoolWithCoins(PoolDetails poolDetails) {
        // Wrapped the same way as deleteAll: an exception in the parent method rolls back whatever
        // it had already written.
        __db.beginTransaction();
        try {
            super.insertPoolWithCoins(poolDetails);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
