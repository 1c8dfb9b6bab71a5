/*
 * Supplies the concrete Room database for the seven tables. It creates or drops them through a
 * RoomOpenHelper delegate, checks the live schema against the expected columns after a migration,
 * and hands out one lazily built DAO of each kind. Room calls createOpenHelper and
 * createInvalidationTracker while building the database. The delegate's onOpen stores the opened
 * database and starts invalidation tracking before any user callback runs. The table names appear
 * in the tracker, drop, validation and clear steps, so a new table needs an entry in each of them
 * as well as its CREATE statement.
 */
package com.evvofen.miningobserver2.model.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Cached WalletDao, built on the first getWalletDao call; volatile so that a thread reading it
   * outside the lock sees a fully constructed object.
   */
  private volatile WalletDao walletDao;

  /**
   * Cached PoolDao, published the same way as walletDao.
   */
  private volatile PoolDao poolDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers of queries on these tables are notified when rows in them change; a table left out
    // of this list would never trigger such a refresh.
    return new InvalidationTracker(this, "Wallet","Param","Worker","Earning","Payout","Pool","Coin");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration _config) {
    // The 1 is the schema version. The first hash after the delegate is the identity hash that
    // createAllTables writes into room_master_table, and RoomOpenHelper compares the stored value
    // on later opens.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(_config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every table except Pool gets an autoincrement id. Child tables refer to a wallet only
        // through a plain walletId column with no foreign key, so removing a Wallet row leaves its
        // children in place unless they are deleted separately.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Wallet` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `unpaid` REAL NOT NULL, `lastUpdate` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `speedPercent` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Param` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `poolId` INTEGER NOT NULL, `walletAddress` TEXT, `apiUrl` TEXT, `extUrl` TEXT, `coinName` TEXT, `coinCalcId` TEXT, `hashDivider` REAL NOT NULL, `balanceDivider` REAL NOT NULL, `payoutDivider` REAL NOT NULL, `walletId` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Worker` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `hashrate` REAL NOT NULL, `prevHashrate` REAL NOT NULL, `avgHashrate` REAL NOT NULL, `walletId` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Earning` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `coin` REAL NOT NULL, `btc` REAL NOT NULL, `usd` REAL NOT NULL, `walletId` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Payout` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `paidAt` INTEGER NOT NULL, `amount` REAL NOT NULL, `walletId` INTEGER NOT NULL)");
        // Pool ids come from the caller rather than from SQLite autoincrement.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Pool` (`id` INTEGER NOT NULL, `title` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Coin` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `apiUrl` TEXT, `extUrl` TEXT, `hashDivider` REAL NOT NULL, `balanceDivider` REAL NOT NULL, `payoutDivider` REAL NOT NULL, `poolId` INTEGER NOT NULL)");
        // The row with id 42 holds the schema identity hash, which lets a later open detect a
        // schema that changed without a version bump.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"71f4aee42d3e2afcc10985b26ca20c3b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only entity tables are dropped; room_master_table stays. Room uses this when a
        // destructive migration is allowed, and then calls createAllTables again.
        _db.execSQL("DROP TABLE IF EXISTS `Wallet`");
        _db.execSQL("DROP TABLE IF EXISTS `Param`");
        _db.execSQL("DROP TABLE IF EXISTS `Worker`");
        _db.execSQL("DROP TABLE IF EXISTS `Earning`");
        _db.execSQL("DROP TABLE IF EXISTS `Payout`");
        _db.execSQL("DROP TABLE IF EXISTS `Pool`");
        _db.execSQL("DROP TABLE IF EXISTS `Coin`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The tables already exist at this point, so only user callbacks run here; the list may be
        // null, hence the guard.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // RoomDatabase needs the opened database stored, and the tracker needs its bookkeeping
        // installed, before user onOpen callbacks run and possibly query or write.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // For each table this builds the expected TableInfo and compares it with TableInfo.read on
        // the live database. The first mismatch throws IllegalStateException with both forms,
        // which stops the database from opening. For example, Column("id","INTEGER",true,1) means
        // NOT NULL and primary-key position 1, while 0 means the column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsWallet = new HashMap<String, TableInfo.Column>(6);
        _columnsWallet.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        // Text columns are nullable (false) and numeric columns are NOT NULL (true), matching the
        // CREATE statements. Changing either side alone makes validation fail.
        _columnsWallet.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsWallet.put("unpaid", new TableInfo.Column("unpaid", "REAL", true, 0));
        _columnsWallet.put("lastUpdate", new TableInfo.Column("lastUpdate", "INTEGER", true, 0));
        _columnsWallet.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0));
        _columnsWallet.put("speedPercent", new TableInfo.Column("speedPercent", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWallet = new HashSet<TableInfo.ForeignKey>(0);
        // Empty sets mean that no foreign keys and no indices are expected.
        final HashSet<TableInfo.Index> _indicesWallet = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWallet = new TableInfo("Wallet", _columnsWallet, _foreignKeysWallet, _indicesWallet);
        final TableInfo _existingWallet = TableInfo.read(_db, "Wallet");
        if (! _infoWallet.equals(_existingWallet)) {
          throw new IllegalStateException("Migration didn't properly handle Wallet(com.evvofen.v.miningobserver2.model.Wallet).\n"
                  + " Expected:\n" + _infoWallet + "\n"
                  + " Found:\n" + _existingWallet);
        }
        // Param has 11 expected columns, including walletId and the three NOT NULL divider columns
        // from its CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsParam = new HashMap<String, TableInfo.Column>(11);
        _columnsParam.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsParam.put("poolId", new TableInfo.Column("poolId", "INTEGER", true, 0));
        _columnsParam.put("walletAddress", new TableInfo.Column("walletAddress", "TEXT", false, 0));
        _columnsParam.put("apiUrl", new TableInfo.Column("apiUrl", "TEXT", false, 0));
        _columnsParam.put("extUrl", new TableInfo.Column("extUrl", "TEXT", false, 0));
        _columnsParam.put("coinName", new TableInfo.Column("coinName", "TEXT", false, 0));
        _columnsParam.put("coinCalcId", new TableInfo.Column("coinCalcId", "TEXT", false, 0));
        _columnsParam.put("hashDivider", new TableInfo.Column("hashDivider", "REAL", true, 0));
        _columnsParam.put("balanceDivider", new TableInfo.Column("balanceDivider", "REAL", true, 0));
        _columnsParam.put("payoutDivider", new TableInfo.Column("payoutDivider", "REAL", true, 0));
        _columnsParam.put("walletId", new TableInfo.Column("walletId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysParam = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesParam = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoParam = new TableInfo("Param", _columnsParam, _foreignKeysParam, _indicesParam);
        final TableInfo _existingParam = TableInfo.read(_db, "Param");
        if (! _infoParam.equals(_existingParam)) {
          throw new IllegalStateException("Migration didn't properly handle Param(com.evvofen.v.miningobserver2.model.MiningParams).\n"
                  + " Expected:\n" + _infoParam + "\n"
                  + " Found:\n" + _existingParam);
        }
        // Worker expects three NOT NULL hashrate columns plus walletId.
        final HashMap<String, TableInfo.Column> _columnsWorker = new HashMap<String, TableInfo.Column>(6);
        _columnsWorker.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsWorker.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsWorker.put("hashrate", new TableInfo.Column("hashrate", "REAL", true, 0));
        _columnsWorker.put("prevHashrate", new TableInfo.Column("prevHashrate", "REAL", true, 0));
        _columnsWorker.put("avgHashrate", new TableInfo.Column("avgHashrate", "REAL", true, 0));
        _columnsWorker.put("walletId", new TableInfo.Column("walletId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorker = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWorker = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWorker = new TableInfo("Worker", _columnsWorker, _foreignKeysWorker, _indicesWorker);
        final TableInfo _existingWorker = TableInfo.read(_db, "Worker");
        if (! _infoWorker.equals(_existingWorker)) {
          throw new IllegalStateException("Migration didn't properly handle Worker(com.evvofen.v.miningobserver2.model.Worker).\n"
                  + " Expected:\n" + _infoWorker + "\n"
                  + " Found:\n" + _existingWorker);
        }
        // Earning expects coin, btc and usd as NOT NULL REAL columns keyed to a wallet.
        final HashMap<String, TableInfo.Column> _columnsEarning = new HashMap<String, TableInfo.Column>(5);
        _columnsEarning.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEarning.put("coin", new TableInfo.Column("coin", "REAL", true, 0));
        _columnsEarning.put("btc", new TableInfo.Column("btc", "REAL", true, 0));
        _columnsEarning.put("usd", new TableInfo.Column("usd", "REAL", true, 0));
        _columnsEarning.put("walletId", new TableInfo.Column("walletId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEarning = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEarning = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEarning = new TableInfo("Earning", _columnsEarning, _foreignKeysEarning, _indicesEarning);
        final TableInfo _existingEarning = TableInfo.read(_db, "Earning");
        if (! _infoEarning.equals(_existingEarning)) {
          throw new IllegalStateException("Migration didn't properly handle Earning(com.evvofen.v.miningobserver2.model.Earning).\n"
                  + " Expected:\n" + _infoEarning + "\n"
                  + " Found:\n" + _existingEarning);
        }
        // Payout stores paidAt as INTEGER and amount as REAL, both NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsPayout = new HashMap<String, TableInfo.Column>(4);
        _columnsPayout.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPayout.put("paidAt", new TableInfo.Column("paidAt", "INTEGER", true, 0));
        _columnsPayout.put("amount", new TableInfo.Column("amount", "REAL", true, 0));
        _columnsPayout.put("walletId", new TableInfo.Column("walletId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPayout = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPayout = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPayout = new TableInfo("Payout", _columnsPayout, _foreignKeysPayout, _indicesPayout);
        final TableInfo _existingPayout = TableInfo.read(_db, "Payout");
        if (! _infoPayout.equals(_existingPayout)) {
          throw new IllegalStateException("Migration didn't properly handle Payout(com.evvofen.v.miningobserver2.model.Payout).\n"
                  + " Expected:\n" + _infoPayout + "\n"
                  + " Found:\n" + _existingPayout);
        }
        // Pool's id is expected at primary-key position 1 like the others; the expected columns
        // carry no autoincrement flag, so this check has the same shape as for the autoincrement
        // tables.
        final HashMap<String, TableInfo.Column> _columnsPool = new HashMap<String, TableInfo.Column>(2);
        _columnsPool.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPool.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPool = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPool = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPool = new TableInfo("Pool", _columnsPool, _foreignKeysPool, _indicesPool);
        final TableInfo _existingPool = TableInfo.read(_db, "Pool");
        if (! _infoPool.equals(_existingPool)) {
          throw new IllegalStateException("Migration didn't properly handle Pool(com.evvofen.v.miningobserver2.model.pool.Pool).\n"
                  + " Expected:\n" + _infoPool + "\n"
                  + " Found:\n" + _existingPool);
        }
        // Coin repeats Param's URL and divider columns, but links to a pool through poolId rather
        // than to a wallet.
        final HashMap<String, TableInfo.Column> _columnsCoin = new HashMap<String, TableInfo.Column>(8);
        _columnsCoin.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCoin.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsCoin.put("apiUrl", new TableInfo.Column("apiUrl", "TEXT", false, 0));
        _columnsCoin.put("extUrl", new TableInfo.Column("extUrl", "TEXT", false, 0));
        _columnsCoin.put("hashDivider", new TableInfo.Column("hashDivider", "REAL", true, 0));
        _columnsCoin.put("balanceDivider", new TableInfo.Column("balanceDivider", "REAL", true, 0));
        _columnsCoin.put("payoutDivider", new TableInfo.Column("payoutDivider", "REAL", true, 0));
        _columnsCoin.put("poolId", new TableInfo.Column("poolId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCoin = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCoin = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCoin = new TableInfo("Coin", _columnsCoin, _foreignKeysCoin, _indicesCoin);
        final TableInfo _existingCoin = TableInfo.read(_db, "Coin");
        if (! _infoCoin.equals(_existingCoin)) {
          throw new IllegalStateException("Migration didn't properly handle Coin(com.evvofen.v.miningobserver2.model.pool.Coin).\n"
                  + " Expected:\n" + _infoCoin + "\n"
                  + " Found:\n" + _existingCoin);
        }
      }
    }, "71f4aee42d3e2afcc10985b26ca20c3b", "d83137fee2468da4f65ff33f85e6b9c4");
    // Only the database name and the open callback come from the Room config; a null name gives an
    // in-memory database. The create, migrate and open hooks above run when the helper first opens
    // the database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_config.context)
        .name(_config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = _config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Deletes every row of every table in one transaction; the schema stays.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction makes the seven deletes all-or-nothing. If any DELETE throws,
      // endTransaction runs without setTransactionSuccessful and rolls back, so no table is left
      // half cleared.
      super.beginTransaction();
      // The order does not matter here because the schema declares no foreign keys between these
      // tables.
      for (String _table : new String[]{"Wallet", "Param", "Worker", "Earning", "Payout", "Pool", "Coin"}) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public WalletDao getWalletDao() {
    // Double-checked locking: the fast path reads without a lock, and the recheck inside
    // synchronized makes sure that threads racing on the first call build only one instance. Every
    // caller then shares that instance.
    if (walletDao != null) {
      return walletDao;
    } else {
      synchronized(this) {
        if(walletDao == null) {
          walletDao = new MiningDaoImpl(this);
        }
        return walletDao;
      }
    }
  }

  @Override
  public PoolDao getPoolDao() {
    // Same double-checked pattern as getWalletDao, with its own cached field.
    if (poolDao != null) {
      return poolDao;
    } else {
      synchronized(this) {
        if(poolDao == null) {
          poolDao = new PoolDaoImpl(this);
        }
        return poolDao;
      }
    }
  }
}
