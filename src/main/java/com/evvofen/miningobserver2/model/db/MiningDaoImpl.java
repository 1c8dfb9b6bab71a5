/*
 * Gives WalletDao's abstract reads and writes a SQLite form over the Wallet, Param, Worker,
 * Earning and Payout tables. The constructor builds one adapter or shared statement per operation
 * on the given RoomDatabase, and every later call goes through these fields. Reads run through
 * queryById or queryList, which walk a cursor and map each row with a read helper. Single-row
 * writes go through insert, handle or execute. The detail and cascade methods run the superclass
 * logic inside a transaction, so its calls back into these methods nest inside it.
 */
package com.evvofen.miningobserver2.model.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.MiningParams;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for wallets and their Param, Worker, Earning and Payout rows. Every write runs in a
 * transaction, and the composite operations wrap the super call in one, so the nested calls it
 * makes join that outer transaction.
 */
@SuppressWarnings("unchecked")
public final class MiningDaoImpl extends WalletDao {
    /**
     * The database handed to the constructor, shared by every adapter, statement and transaction
     * here.
     */
    private final RoomDatabase __db;

    /**
     * One insertion adapter per table; the insert helper returns the row id of each row it writes.
     */
    private final EntityInsertionAdapter __insertionAdapterOfWallet;

    private final EntityInsertionAdapter __insertionAdapterOfParam;

    private final EntityInsertionAdapter __insertionAdapterOfWorker;

    private final EntityInsertionAdapter __insertionAdapterOfEarning;

    private final EntityInsertionAdapter __insertionAdapterOfPayout;

    /**
     * Worker is the only table with a delete-by-entity adapter; the other tables are cleared by
     * walletId through the shared statements.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWorker;

    /**
     * One update adapter per table, each matching the row by the entity's id.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfWallet;

    private final EntityDeletionOrUpdateAdapter __updateAdapterOfParam;

    private final EntityDeletionOrUpdateAdapter __updateAdapterOfWorker;

    private final EntityDeletionOrUpdateAdapter __updateAdapterOfEarning;

    private final EntityDeletionOrUpdateAdapter __updateAdapterOfPayout;

    /**
     * Statements for single-column updates and per-wallet deletes, used through execute.
     */
    private final SharedSQLiteStatement __preparedStmtOfSetWalletActive;

    private final SharedSQLiteStatement __preparedStmtOfSetWalletName;

    private final SharedSQLiteStatement __preparedStmtOfDeleteParamsByWallet;

    private final SharedSQLiteStatement __preparedStmtOfDeleteWorkersByWallet;

    private final SharedSQLiteStatement __preparedStmtOfDeleteEarningsByWallet;

    private final SharedSQLiteStatement __preparedStmtOfDeletePayoutsByWallet;

    private final SharedSQLiteStatement __preparedStmtOfDeleteWalletRow;

    /**
     * Builds every adapter and statement up front, so all later calls only bind values and run
     * them.
     */
    public MiningDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWallet = new EntityInsertionAdapter<Wallet>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so SQLite picks the next id.
                return "INSERT OR REPLACE INTO `Wallet`(`id`,`name`,`unpaid`,`lastUpdate`,`isActive`,`speedPercent`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            // Position 1 takes the id, which nullif maps to NULL when it is 0; the helper fills
            // the rest. With INSERT OR REPLACE, a nonzero id that already exists, say 3,
            // overwrites row 3 entirely.
            @Override
            public void bind(SupportSQLiteStatement stmt, Wallet value) {
                stmt.bindLong(1, value.getId());
                bindWallet(stmt, value);
            }
        };
        this.__insertionAdapterOfParam = new EntityInsertionAdapter<MiningParams>(__db) {
            @Override
            public String createQuery() {
                // The column names differ from the MiningParams getters; bindParam fixes which
                // getter feeds which column.
                return "INSERT OR REPLACE INTO `Param`(`id`,`poolId`,`walletAddress`,`apiUrl`,`extUrl`,`coinName`,`coinCalcId`,`hashDivider`,`balanceDivider`,`payoutDivider`,`walletId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MiningParams value) {
                stmt.bindLong(1, value.getId());
                bindParam(stmt, value);
            }
        };
        this.__insertionAdapterOfWorker = new EntityInsertionAdapter<Worker>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Worker`(`id`,`name`,`hashrate`,`prevHashrate`,`avgHashrate`,`walletId`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Worker value) {
                stmt.bindLong(1, value.getId());
                bindWorker(stmt, value);
            }
        };
        this.__insertionAdapterOfEarning = new EntityInsertionAdapter<Earning>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Earning`(`id`,`coin`,`btc`,`usd`,`walletId`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Earning value) {
                stmt.bindLong(1, value.getId());
                bindEarning(stmt, value);
            }
        };
        this.__insertionAdapterOfPayout = new EntityInsertionAdapter<Payout>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Payout`(`id`,`paidAt`,`amount`,`walletId`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Payout value) {
                stmt.bindLong(1, value.getId());
                bindPayout(stmt, value);
            }
        };
        this.__deletionAdapterOfWorker = new EntityDeletionOrUpdateAdapter<Worker>(__db) {
            @Override
            public String createQuery() {
                // Only the id is bound, so every other field of the Worker passed in is ignored.
                return "DELETE FROM `Worker` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Worker value) {
                stmt.bindLong(1, value.getId());
            }
        };
        // Each update binds the columns in insert order, then the id again for the WHERE clause.
        this.__updateAdapterOfWallet = new EntityDeletionOrUpdateAdapter<Wallet>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation throw, which skips
                // setTransactionSuccessful in handle and so rolls the update back.
                return "UPDATE OR ABORT `Wallet` SET `id` = ?,`name` = ?,`unpaid` = ?,`lastUpdate` = ?,`isActive` = ?,`speedPercent` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Wallet value) {
                stmt.bindLong(1, value.getId());
                bindWallet(stmt, value);
                // The id is bound twice. For a wallet with id 5, positions 1 and 7 both hold 5, so
                // SET id = 5 WHERE id = 5 leaves the key unchanged.
                stmt.bindLong(7, value.getId());
            }
        };
        this.__updateAdapterOfParam = new EntityDeletionOrUpdateAdapter<MiningParams>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Param` SET `id` = ?,`poolId` = ?,`walletAddress` = ?,`apiUrl` = ?,`extUrl` = ?,`coinName` = ?,`coinCalcId` = ?,`hashDivider` = ?,`balanceDivider` = ?,`payoutDivider` = ?,`walletId` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MiningParams value) {
                stmt.bindLong(1, value.getId());
                bindParam(stmt, value);
                stmt.bindLong(12, value.getId());
            }
        };
        this.__updateAdapterOfWorker = new EntityDeletionOrUpdateAdapter<Worker>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Worker` SET `id` = ?,`name` = ?,`hashrate` = ?,`prevHashrate` = ?,`avgHashrate` = ?,`walletId` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Worker value) {
                stmt.bindLong(1, value.getId());
                bindWorker(stmt, value);
                stmt.bindLong(7, value.getId());
            }
        };
        this.__updateAdapterOfEarning = new EntityDeletionOrUpdateAdapter<Earning>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Earning` SET `id` = ?,`coin` = ?,`btc` = ?,`usd` = ?,`walletId` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Earning value) {
                stmt.bindLong(1, value.getId());
                bindEarning(stmt, value);
                stmt.bindLong(6, value.getId());
            }
        };
        this.__updateAdapterOfPayout = new EntityDeletionOrUpdateAdapter<Payout>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Payout` SET `id` = ?,`paidAt` = ?,`amount` = ?,`walletId` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Payout value) {
                stmt.bindLong(1, value.getId());
                bindPayout(stmt, value);
                stmt.bindLong(5, value.getId());
            }
        };
        // Each query keeps the placeholder order its binder in the matching method relies on, e.g.
        // value first, then id.
        this.__preparedStmtOfSetWalletActive = statement(__db, "UPDATE Wallet SET isActive = ? WHERE id = ?");
        this.__preparedStmtOfSetWalletName = statement(__db, "UPDATE Wallet SET name = ? WHERE id = ?");
        this.__preparedStmtOfDeleteParamsByWallet = statement(__db, "DELETE FROM Param WHERE walletId = ?");
        this.__preparedStmtOfDeleteWorkersByWallet = statement(__db, "DELETE FROM Worker WHERE walletId = ?");
        this.__preparedStmtOfDeleteEarningsByWallet = statement(__db, "DELETE FROM Earning WHERE walletId = ?");
        this.__preparedStmtOfDeletePayoutsByWallet = statement(__db, "DELETE FROM Payout WHERE walletId = ?");
        this.__preparedStmtOfDeleteWalletRow = statement(__db, "DELETE FROM Wallet WHERE id = ?");
    }

    /**
     * Wraps fixed SQL text in a SharedSQLiteStatement, whose createQuery returns it whenever the
     * statement is compiled.
     */
    private static SharedSQLiteStatement statement(RoomDatabase db, String query) {
        return new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                return query;
            }
        };
    }

    // The bind helpers fill the columns after id, from position 2 on.

    private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
        // A null string is stored as SQL NULL, and the read helpers get it back from getString.
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    /**
     * Fills positions 2 to 6 to match the column lists of both the Wallet insert and update
     * queries.
     */
    private static void bindWallet(SupportSQLiteStatement stmt, Wallet value) {
        bindString(stmt, 2, value.getName());
        stmt.bindDouble(3, value.getUnpaid());
        stmt.bindLong(4, value.getLastUpdate());
        // The boolean is stored as 1 or 0; readWallet treats any nonzero value as true.
        stmt.bindLong(5, value.isActive() ? 1 : 0);
        stmt.bindLong(6, value.getSpeedPercent());
    }

    /**
     * getPoolType goes to poolId, getAddress to walletAddress, getBaseUrl to apiUrl, getCoinSlug
     * to coinCalcId, and the three unit getters to hashDivider, balanceDivider and payoutDivider
     * in that order.
     */
    private static void bindParam(SupportSQLiteStatement stmt, MiningParams value) {
        stmt.bindLong(2, value.getPoolType());
        bindString(stmt, 3, value.getAddress());
        bindString(stmt, 4, value.getBaseUrl());
        bindString(stmt, 5, value.getExtUrl());
        bindString(stmt, 6, value.getCoinName());
        bindString(stmt, 7, value.getCoinSlug());
        stmt.bindDouble(8, value.getHashrateUnit());
        stmt.bindDouble(9, value.getCoinUnit());
        stmt.bindDouble(10, value.getPayoutUnit());
        stmt.bindLong(11, value.getWalletId());
    }

    /**
     * Positions 2 to 6 match the Worker column lists; walletId is last, just before the id the
     * update binds at 7.
     */
    private static void bindWorker(SupportSQLiteStatement stmt, Worker value) {
        bindString(stmt, 2, value.getName());
        stmt.bindDouble(3, value.getHashrate());
        stmt.bindDouble(4, value.getPrevHashrate());
        stmt.bindDouble(5, value.getAvgHashrate());
        stmt.bindLong(6, value.getWalletId());
    }

    /**
     * Positions 2 to 5; the update then binds the id at 6.
     */
    private static void bindEarning(SupportSQLiteStatement stmt, Earning value) {
        stmt.bindDouble(2, value.getCoin());
        stmt.bindDouble(3, value.getBtc());
        stmt.bindDouble(4, value.getUsd());
        stmt.bindLong(5, value.getWalletId());
    }

    /**
     * Positions 2 to 4; paidAt is bound as a long, and the update binds the id at 5.
     */
    private static void bindPayout(SupportSQLiteStatement stmt, Payout value) {
        stmt.bindLong(2, value.getPaidAt());
        stmt.bindDouble(3, value.getAmount());
        stmt.bindLong(4, value.getWalletId());
    }

    // The read helpers take a cursor on a row of the table they name.

    private static Wallet readWallet(Cursor c) {
        // Columns are looked up by name, so SELECT * column order does not matter; a missing
        // column makes getColumnIndexOrThrow throw.
        Wallet wallet = new Wallet(c.getString(c.getColumnIndexOrThrow("name")), null);
        wallet.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        wallet.setUnpaid(c.getDouble(c.getColumnIndexOrThrow("unpaid")));
        wallet.setLastUpdate(c.getLong(c.getColumnIndexOrThrow("lastUpdate")));
        // Any nonzero isActive value reads as true, matching the 1 or 0 that bindWallet writes.
        wallet.setActive(c.getInt(c.getColumnIndexOrThrow("isActive")) != 0);
        wallet.setSpeedPercent(c.getInt(c.getColumnIndexOrThrow("speedPercent")));
        return wallet;
    }

    /**
     * Reads every one of the eleven Param columns, mapping them back onto the same members
     * bindParam took them from.
     */
    private static MiningParams readParam(Cursor c) {
        MiningParams param = new MiningParams(c.getInt(c.getColumnIndexOrThrow("poolId")),
                c.getString(c.getColumnIndexOrThrow("coinName")),
                c.getString(c.getColumnIndexOrThrow("apiUrl")),
                c.getString(c.getColumnIndexOrThrow("extUrl")),
                c.getDouble(c.getColumnIndexOrThrow("hashDivider")),
                c.getDouble(c.getColumnIndexOrThrow("balanceDivider")),
                c.getDouble(c.getColumnIndexOrThrow("payoutDivider")));
        // The constructor takes no id, so the key and the remaining columns are set afterwards.
        param.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        param.setAddress(c.getString(c.getColumnIndexOrThrow("walletAddress")));
        param.setCoinSlug(c.getString(c.getColumnIndexOrThrow("coinCalcId")));
        param.setWalletId(c.getLong(c.getColumnIndexOrThrow("walletId")));
        return param;
    }

    private static Worker readWorker(Cursor c) {
        // walletId is passed to the constructor here, and only the id is set afterwards.
        Worker worker = new Worker(c.getString(c.getColumnIndexOrThrow("name")),
                c.getDouble(c.getColumnIndexOrThrow("hashrate")),
                c.getDouble(c.getColumnIndexOrThrow("prevHashrate")),
                c.getDouble(c.getColumnIndexOrThrow("avgHashrate")),
                c.getLong(c.getColumnIndexOrThrow("walletId")));
        worker.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        return worker;
    }

    private static Earning readEarning(Cursor c) {
        // Only the three amounts go into the constructor; id and walletId are set afterwards.
        Earning earning = new Earning(c.getDouble(c.getColumnIndexOrThrow("coin")),
                c.getDouble(c.getColumnIndexOrThrow("btc")),
                c.getDouble(c.getColumnIndexOrThrow("usd")));
        earning.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        earning.setWalletId(c.getLong(c.getColumnIndexOrThrow("walletId")));
        return earning;
    }

    private static Payout readPayout(Cursor c) {
        // paidAt is read as a long, matching how bindPayout wrote it.
        Payout payout = new Payout(c.getLong(c.getColumnIndexOrThrow("paidAt")),
                c.getDouble(c.getColumnIndexOrThrow("amount")));
        payout.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        payout.setWalletId(c.getLong(c.getColumnIndexOrThrow("walletId")));
        return payout;
    }

    /**
     * Maps the cursor's current row to one value. It must not move the cursor, because queryList
     * advances it.
     */
    private interface RowReader<T> {
        T read(Cursor cursor);
    }

    /**
     * Runs a query with one id argument and reads every row it returns.
     */
    private <T> List<T> queryById(String sql, long id, RowReader<T> reader) {
        // The query expects exactly one placeholder, bound here to the id.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 1);
        _statement.bindLong(1, id);
        return queryList(_statement, reader);
    }

    private <T> List<T> queryList(RoomSQLiteQuery _statement, RowReader<T> reader) {
        // The cursor is opened outside the try, so the finally block only runs once a cursor
        // exists to close.
        final Cursor _cursor = __db.query(_statement);
        try {
            // getCount presizes the list; an empty result gives an empty list, never null.
            final List<T> _result = new ArrayList<T>(_cursor.getCount());
            // moveToNext starts before the first row, so each row is read exactly once.
            while (_cursor.moveToNext()) {
                _result.add(reader.read(_cursor));
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query run even if a reader throws; release
            // returns the query to Room's pool, so it must not be used afterwards.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * The first row of a query by id, or null when it has none.
     */
    private <T> T queryFirst(String sql, long id, RowReader<T> reader) {
        // All matching rows are read, and the rest are dropped.
        List<T> rows = queryById(sql, id, reader);
        // No ORDER BY is given, so when several rows match, SQLite decides which comes first.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    Wallet getWallet(long walletId) {
        // Null when no wallet has this id.
        return queryFirst("SELECT * FROM Wallet WHERE id = ?", walletId, MiningDaoImpl::readWallet);
    }

    @Override
    MiningParams getParam(long walletId) {
        // Looks up by walletId, not by the Param's own id, and returns null when the wallet has no
        // Param row.
        return queryFirst("SELECT * FROM Param WHERE walletId = ?", walletId, MiningDaoImpl::readParam);
    }

    @Override
    Earning getEarning(long walletId) {
        return queryFirst("SELECT * FROM Earning WHERE walletId = ?", walletId, MiningDaoImpl::readEarning);
    }

    @Override
    Payout getPayout(long walletId) {
        return queryFirst("SELECT * FROM Payout WHERE walletId = ?", walletId, MiningDaoImpl::readPayout);
    }

    /**
     * The newest lastUpdate of all wallets, 0 when there is none. Its callers show it as the time
     * of the last update.
     */
    @Override
    public long getLastUpdate() {
        // An aggregate with no GROUP BY returns one row even on an empty table, holding NULL
        // there.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(lastUpdate) FROM Wallet", 0);
        // The NULL of an empty table becomes 0. With lastUpdate values 100 and 250, the row holds
        // 250.
        List<Long> rows = queryList(_statement, c -> c.isNull(0) ? 0L : c.getLong(0));
        // The empty-list branch is a fallback; the query itself always yields one row.
        return rows.isEmpty() ? 0L : rows.get(0);
    }

    @Override
    List<Wallet> queryAllWallets() {
        // No placeholders, so the query is acquired with zero arguments and nothing is bound.
        return queryList(RoomSQLiteQuery.acquire("SELECT * FROM Wallet", 0), MiningDaoImpl::readWallet);
    }

    @Override
    List<Worker> queryWorkers(long walletId) {
        // Returns every worker of the wallet, or an empty list when it has none.
        return queryById("SELECT * FROM Worker WHERE walletId = ?", walletId, MiningDaoImpl::readWorker);
    }

    @Override
    public List<Wallet> getAllWalletsWithDetails() {
        // Reading a wallet and its rows in one transaction gives every query the same data.
        __db.beginTransaction();
        try {
            // If super throws, setTransactionSuccessful is skipped and endTransaction rolls back.
            List<Wallet> _result = super.getAllWalletsWithDetails();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Wallet> getActiveWalletsWithDetails() {
        __db.beginTransaction();
        try {
            // The same single transaction covers all the reads the superclass makes for the active
            // wallets.
            List<Wallet> _result = super.getActiveWalletsWithDetails();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Wallet getWalletWithDetails(long walletId) {
        __db.beginTransaction();
        try {
            // Covers the superclass's reads for this one wallet, so its rows match the wallet row
            // read with them.
            Wallet _result = super.getWalletWithDetails(walletId);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Inserts one row through the adapter in its own transaction and returns the new row id.
     */
    private long insert(EntityInsertionAdapter adapter, Object entity) {
        __db.beginTransaction();
        try {
            // Returns the row id of the written row, which is newly chosen by SQLite when the
            // entity's id was 0.
            long _result = adapter.insertAndReturnId(entity);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    long insertWallet(Wallet wallet) {
        // The caller gets the new wallet id, for example to set walletId on the wallet's other
        // rows.
        return insert(__insertionAdapterOfWallet, wallet);
    }

    @Override
    void insertParam(MiningParams param) {
        // The returned id is not stored back, so a param passed in with id 0 still holds 0
        // afterwards.
        insert(__insertionAdapterOfParam, param);
    }

    @Override
    void insertWorker(Worker worker) {
        // Writes the new id back, so a later updateWorker or deleteWorker on this object matches
        // the stored row; a worker with id 0 that lands as row 12 then holds 12.
        worker.setId(insert(__insertionAdapterOfWorker, worker));
    }

    @Override
    void insertEarning(Earning earning) {
        insert(__insertionAdapterOfEarning, earning);
    }

    @Override
    void insertPayout(Payout payout) {
        insert(__insertionAdapterOfPayout, payout);
    }

    @Override
    public void insertWalletWithDetails(Wallet wallet) {
        // The wallet and its rows are written together or not at all.
        __db.beginTransaction();
        try {
            super.insertWalletWithDetails(wallet);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Updates or deletes one row by its id through the adapter, in its own transaction.
     */
    private void handle(EntityDeletionOrUpdateAdapter adapter, Object entity) {
        __db.beginTransaction();
        try {
            // Runs the adapter's single-row statement. A row count of zero, when no row has that
            // id, is not treated as an error.
            adapter.handle(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    void deleteWorker(Worker worker) {
        // Deletes by id alone, through the Worker delete adapter.
        handle(__deletionAdapterOfWorker, worker);
    }

    @Override
    public void updateWallet(Wallet wallet) {
        handle(__updateAdapterOfWallet, wallet);
    }

    @Override
    void updateParam(MiningParams param) {
        handle(__updateAdapterOfParam, param);
    }

    @Override
    void updateWorker(Worker worker) {
        handle(__updateAdapterOfWorker, worker);
    }

    @Override
    void updateEarning(Earning earning) {
        handle(__updateAdapterOfEarning, earning);
    }

    @Override
    void updatePayout(Payout payout) {
        handle(__updateAdapterOfPayout, payout);
    }

    @Override
    public void updateWalletWithDetails(Wallet wallet) {
        __db.beginTransaction();
        try {
            // Every update the superclass makes commits together or rolls back together.
            super.updateWalletWithDetails(wallet);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Runs a shared statement once bind has set its arguments. The statement is released only
     * after endTransaction, so it can be reused even if it throws.
     */
    private void execute(SharedSQLiteStatement statement, StatementBinder bind) {
        // acquire hands out the shared compiled statement, and release in the finally returns it.
        final SupportSQLiteStatement _stmt = statement.acquire();
        // Arguments are bound before the transaction starts; the binder sets each placeholder the
        // statement's SQL has.
        bind.bind(_stmt);
        __db.beginTransaction();
        try {
            // The count of changed rows is ignored, so an id with no matching row passes silently.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            statement.release(_stmt);
        }
    }

    private interface StatementBinder {
        void bind(SupportSQLiteStatement stmt);
    }

    @Override
    public void setWalletActive(long walletId, boolean isActive) {
        execute(__preparedStmtOfSetWalletActive, s -> {
            // Stored as 1 or 0 at position 1, and the id goes to the WHERE placeholder at 2.
            s.bindLong(1, isActive ? 1 : 0);
            s.bindLong(2, walletId);
        });
    }

    @Override
    public void setWalletName(long walletId, String name) {
        execute(__preparedStmtOfSetWalletName, s -> {
            // A null name is written as SQL NULL.
            bindString(s, 1, name);
            s.bindLong(2, walletId);
        });
    }

    @Override
    public void deleteParamsByWallet(long walletId) {
        // Removes every Param row with this walletId, whatever its own id.
        execute(__preparedStmtOfDeleteParamsByWallet, s -> s.bindLong(1, walletId));
    }

    @Override
    public void deleteWorkersByWallet(long walletId) {
        execute(__preparedStmtOfDeleteWorkersByWallet, s -> s.bindLong(1, walletId));
    }

    @Override
    public void deleteEarningsByWallet(long walletId) {
        execute(__preparedStmtOfDeleteEarningsByWallet, s -> s.bindLong(1, walletId));
    }

    @Override
    public void deletePayoutsByWallet(long walletId) {
        execute(__preparedStmtOfDeletePayoutsByWallet, s -> s.bindLong(1, walletId));
    }

    @Override
    public void deleteWalletRow(long walletId) {
        // Deletes only the Wallet row; rows in the other tables with this walletId stay unless
        // their own delete methods are called.
        execute(__preparedStmtOfDeleteWalletRow, s -> s.bindLong(1, walletId));
    }

    @Override
    public void deleteWalletCascade(long walletId) {
        // Every row of the wallet goes, or none does.
        __db.beginTransaction();
        try {
            // The superclass's calls to the per-table delete methods each open a transaction,
            // which nest inside this one.
            super.deleteWalletCascade(walletId);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
