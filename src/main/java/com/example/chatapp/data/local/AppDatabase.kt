/*
 * Builds the app's single Room database over five local entity tables and upgrades older on-disk
 * schemas step by step. getInstance is the only way in: it caches one instance under a lock, and
 * on failure falls back to deleting the file and rebuilding, then to an in-memory database. Each
 * migration only adds columns with NOT NULL defaults, so existing rows get valid values without
 * their data being rewritten.
 */
package com.example.chatapp.data.local

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.chatapp.data.local.dao.ChatDao
import com.example.chatapp.data.local.dao.ClearedChatDao
import com.example.chatapp.data.local.dao.FriendDao
import com.example.chatapp.data.local.dao.GroupChatDao
import com.example.chatapp.data.local.dao.MessageDao
import com.example.chatapp.data.local.entity.ClearedChat
import com.example.chatapp.data.local.entity.LocalChat
import com.example.chatapp.data.local.entity.LocalFriend
import com.example.chatapp.data.local.entity.LocalGroupChat
import com.example.chatapp.data.local.entity.LocalMessage

@Database(
    entities = [
        LocalChat::class,
        LocalMessage::class,
        ClearedChat::class,
        LocalGroupChat::class,
        LocalFriend::class
    ],
    version = 16,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    abstract fun messageDao(): MessageDao
    abstract fun clearedChatDao(): ClearedChatDao
    abstract fun groupChatDao(): GroupChatDao
    abstract fun friendDao(): FriendDao

    companion object {
        private const val TAG = "AppDatabase"
        /**
         * Written only inside the synchronized getInstance and never cleared, so at most one
         * instance is built per process.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // 迁移：isHidden 列添加 + 异常安全
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Each ALTER runs in its own try so that if a column already exists, SQLite's
                // duplicate-column error skips only that statement and the rest still run.
                try {
                    database.execSQL("ALTER TABLE local_chats ADD COLUMN isHidden INTEGER NOT NULL DEFAULT 0")
                } catch (_: Exception) {}
                try {
                    database.execSQL("ALTER TABLE local_group_chats ADD COLUMN isHidden INTEGER NOT NULL DEFAULT 0")
                } catch (_: Exception) {}
            }
        }

        // 迁移：添加图片上传状态字段
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE local_messages ADD COLUMN localImagePath TEXT NOT NULL DEFAULT ''")
                } catch (_: Exception) {}
                try {
                    database.execSQL("ALTER TABLE local_messages ADD COLUMN uploadStatus TEXT NOT NULL DEFAULT 'NONE'")
                } catch (_: Exception) {}
                try {
                    database.execSQL("ALTER TABLE local_messages ADD COLUMN uploadProgress REAL NOT NULL DEFAULT 0.0")
                } catch (_: Exception) {}
                try {
                    database.execSQL("ALTER TABLE local_messages ADD COLUMN uploadFailReason TEXT NOT NULL DEFAULT ''")
                } catch (_: Exception) {}
            }
        }

        // 迁移：本地缩略图路径
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE local_messages ADD COLUMN localThumbnailPath TEXT NOT NULL DEFAULT ''")
                } catch (_: Exception) {}
            }
        }

        // 迁移：添加好友状态字段
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE local_friends ADD COLUMN status TEXT NOT NULL DEFAULT '离线'")
                } catch (_: Exception) {}
            }
        }

        private fun buildDatabase(appCtx: Context): AppDatabase =
            Room.databaseBuilder(
                appCtx,
                AppDatabase::class.java,
                "chatapp_local.db"
            )
                .addMigrations(MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16)
                .fallbackToDestructiveMigration()
                .build()

        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            // Returns the cached instance at once; because the method is synchronized, concurrent
            // first callers wait here instead of each building a database.
            val existing = INSTANCE
            if (existing != null) return existing

            val appCtx = context.applicationContext
            var db: AppDatabase? = null

            // 三级容错：正常构建 → 删旧库重建 → 内存数据库
            try {
                db = buildDatabase(appCtx)
                // 测试数据库是否可写
                db.openHelper.writableDatabase
                Log.d(TAG, "数据库初始化成功")
            } catch (e: Exception) {
                Log.e(TAG, "数据库初始化尝试1失败", e)
                db = null
            }

            if (db == null) {
                try {
                    // Deleting the file discards all stored chats, messages and friends; this runs
                    // only when the first build could not be opened.
                    appCtx.deleteDatabase("chatapp_local.db")
                    Log.d(TAG, "已删除旧数据库，尝试重建")
                } catch (_: Exception) {}
                try {
                    db = buildDatabase(appCtx)
                    db.openHelper.writableDatabase
                    Log.d(TAG, "数据库重建成功")
                } catch (e: Exception) {
                    Log.e(TAG, "数据库初始化尝试2失败", e)
                    db = null
                }
            }

            if (db == null) {
                // 最后手段：内存数据库（数据不持久化，但 app 至少能跑）
                try {
                    Log.w(TAG, "使用内存数据库作为兜底方案")
                    // This database is lost when the process ends, and it allows queries on the
                    // main thread, so Room's main-thread check is not applied on this path.
                    db = Room.inMemoryDatabaseBuilder(appCtx, AppDatabase::class.java)
                        .allowMainThreadQueries()
                        .build()
                } catch (e: Exception) {
                    Log.e(TAG, "内存数据库初始化也失败", e)
                    throw RuntimeException("无法初始化数据库: ${e.message}", e)
                }
            }

            // db is non-null here because the last failure path throws, so the cast cannot fail.
            // Caching it means later calls reuse even a fallback instance instead of retrying the
            // disk.
            INSTANCE = db
            return db!!
        }
    }
}
