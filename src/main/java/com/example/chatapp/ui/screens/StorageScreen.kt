/*
 * Shows how much space the local database files and the cache directory take, and lets the user
 * clear them after a confirmation dialog. Sizes are measured off the main thread on first
 * composition and stored in stats. The clear button, the dialog and the background clear share
 * isClearing, showClearDialog and stats, which clearStorageCache receives so it can update them.
 * clearAllDataKeepConversations deletes the server's chat data first and touches local data only
 * if that call does not fail.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.data.local.AppDatabase
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 存储空间：显示聊天记录与缓存占用，清理缓存（保留会话列表）。
 */
@Composable
fun StorageScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stats = remember { mutableStateOf(StorageStats()) }
    val isClearing = remember { mutableStateOf(false) }
    val showClearDialog = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Runs once on entry. The file walk happens on Dispatchers.IO and only its result is
        // written back to state, so the default StorageStats shows until then.
        stats.value = withContext(Dispatchers.IO) { loadStorageStats(context) }
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier.size(24.dp).clickable { onBack() },
                        tint = Color.Unspecified
                    )
                    Text(text = "存储空间", modifier = Modifier.padding(start = 16.dp), fontSize = 18.sp)
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "已用空间", fontSize = 14.sp, color = Color(0xFF999999))
                    Text(
                        text = formatStorageSize(stats.value.totalSize),
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    Spacer(Modifier.height(12.dp))
                    StorageRow("聊天记录", stats.value.messageSize)
                    StorageRow("缓存", stats.value.cacheSize)
                }
            }

            // The button is disabled while a clear runs, so the dialog cannot be reopened
            // mid-clear.
            Button(
                onClick = { showClearDialog.value = true },
                enabled = !isClearing.value,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
            ) {
                Text(if (isClearing.value) "清理中..." else "清理缓存")
            }
        }
    }

    if (showClearDialog.value) {
        // While clearing, outside taps and both buttons are ignored, so the dialog stays up until
        // the clear ends.
        AlertDialog(
            onDismissRequest = { if (!isClearing.value) showClearDialog.value = false },
            title = { Text("清理缓存") },
            text = { Text("将清除聊天记录和缓存文件，会话列表会保留。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!isClearing.value) {
                            // The flag is set before launching, not inside the coroutine, so a
                            // second tap in the same frame finds it set and does nothing.
                            isClearing.value = true
                            // Launched on the screen's remembered scope, so the clear is cancelled
                            // if the screen leaves composition.
                            scope.launch { clearStorageCache(context, isClearing, showClearDialog, stats) }
                        }
                    },
                    enabled = !isClearing.value
                ) { Text("清理") }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog.value = false }, enabled = !isClearing.value) { Text("取消") }
            }
        )
    }
}

@Composable
private fun StorageRow(label: String, size: Long) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(text = label, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(text = formatStorageSize(size), fontSize = 15.sp, color = Color(0xFF999999))
    }
}

/** 聊天记录 = 本地数据库文件；缓存 = cacheDir。 */
private fun loadStorageStats(context: Context): StorageStats {
    // Resolves the database's file name to its path in the app's database directory.
    val dbName = AppDatabase.getInstance(context).openHelper.databaseName ?: ""
    val dbFile = context.getDatabasePath(dbName)
    // Counts the main file plus its -wal and -shm side files. Any that are not existing files are
    // dropped by isFile, so a missing one adds 0.
    val messageSize = listOf(dbFile, File(dbFile.path + "-wal"), File(dbFile.path + "-shm"))
        .filter { it.isFile }
        .sumOf { it.length() }
    // Walks every nested file under cacheDir, and directories add nothing themselves. For example,
    // files of 2 KB and 3 KB in a subfolder give 5120 bytes.
    val cacheSize = context.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    return StorageStats(totalSize = messageSize + cacheSize, messageSize = messageSize, cacheSize = cacheSize)
}

/**
 * Picks the largest unit the value reaches, in steps of 1024. For example, 1536 gives "1.5 KB",
 * 1048576 gives "1.00 MB" and 1023 stays "1023 B". String.format uses the default locale, so the
 * decimal separator can vary.
 */
private fun formatStorageSize(bytes: Long): String = when {
    bytes >= 1024L * 1024 * 1024 -> String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024))
    bytes >= 1024L * 1024 -> String.format("%.2f MB", bytes / (1024.0 * 1024))
    bytes >= 1024L -> String.format("%.1f KB", bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * 清空聊天记录（服务端与本地消息），删除缓存文件；会话列表保留。
 * 服务端清理失败时返回 false，本地不做改动。
 */
internal suspend fun clearAllDataKeepConversations(context: Context): Boolean {
    // Only a Result.Error stops here; any other result goes on to the local deletion.
    if (UserRepository.clearAllChatData() is Result.Error) return false
    // messageDao is the only database access in this function.
    AppDatabase.getInstance(context).messageDao().deleteAllMessages()
    // Deletes each child of cacheDir but not the directory itself. A null listing is skipped.
    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    return true
}
