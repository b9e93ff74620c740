/*
 * Compose screen for editing the user profile: it loads the profile once into the shared
 * currentUser state, then shows a top bar, an avatar card and a card of field rows. Changing the
 * avatar runs picker, then compression, upload, profile save and a profile refetch. Changing the
 * region runs the location permission request, then a location fetch, reverse geocoding and a
 * profile update. The composable creates MutableState flags and a coroutine scope and passes them
 * to top-level helpers. Each helper sets its busy flag before launching and clears it on every
 * exit path, and reports the outcome with Toasts.
 */
package com.example.chatapp.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.chatapp.R
import com.example.chatapp.data.currentUser
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.utils.ImageUtils
import com.example.chatapp.utils.LocationUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 编辑资料主界面。
 * Main screen for editing the user profile.
 *
 * 初始化时从服务端读取用户信息并写入 [currentUser]。
 */
@Composable
fun ProfileEditScreen(
    onBack: () -> Unit,
    onEditField: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Holds the URI from the picker; uploadAndSaveAvatar writes it before compression starts, so
    // it keeps the chosen URI even if a later step fails.
    val avatarUri = remember { mutableStateOf<Uri?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    val isUploading = remember { mutableStateOf(false) }
    val isLocating = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Checked only once, at first composition, because it is wrapped in remember. Either fine or
    // coarse location counts as granted. Afterwards only the permission callback below changes the
    // value.
    val hasLocationPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
        )
    }

    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.values.any { it }
        // Any single grant in the result map counts, so a user who allows only coarse location
        // still triggers the fetch.
        hasLocationPermission.value = granted
        if (granted) {
            fetchLocationAndUpdateRegion(scope, isLocating, context)
        } else {
            Toast.makeText(context, "未授予定位权限，地区将保持未设置", Toast.LENGTH_SHORT).show()
        }
    }

    // The Unit key runs this once each time the screen enters composition. Both branches clear
    // isLoading, so the loading state ends even on failure. On error, currentUser keeps whatever
    // value it already had.
    LaunchedEffect(Unit) {
        when (val result = UserRepository.getProfile()) {
            is Result.Success -> { currentUser.value = result.data; isLoading = false }
            is Result.Error -> { isLoading = false; Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show() }
        }
    }

    // GetContent delivers null when the user cancels the picker; in that case no upload starts.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadAndSaveAvatar(scope, avatarUri, isUploading, context, uri)
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {

        Column(modifier = Modifier.fillMaxSize()) {
            // ── 顶栏 ──
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                ProfileEditTopBar(isLoading, onBack)
            }

            // ── 头像卡片 ──
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // Reading currentUser.value and isUploading.value here makes the card recompose
                // whenever the helpers write new data or toggle the upload flag.
                ProfileEditHeader(currentUser.value, isUploading.value, launcher)
            }

            // ── 资料字段卡片 ──
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // The rows receive the permission state, the permission launcher, the locating
                // flag and the scope, so the region row can start the location flow from inside
                // the card.
                ProfileEditFieldRows(onEditField, currentUser, isLocating, context, locationPermissionLauncher, hasLocationPermission, scope)
            }

            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * 带箭头和值的可点击设置行。
 * Clickable settings row with label, display value and arrow icon.
 */
@Composable
fun ProfileEditRow(label: String, value: String, onClick: () -> Unit) {
    // The whole row is the click target, because clickable comes before padding, so the padded
    // area also responds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = Color(0xFF333333),
            fontSize = 16.sp
        )
        // This weighted spacer takes all leftover width, pinning the label to the left and the
        // value and arrow to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = value,
            color = Color(0xFF999999),
            fontSize = 14.sp
        )
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = "编辑",
            modifier = Modifier.padding(start = 8.dp).size(16.dp),
            tint = Color(0xFFCCCCCC)
        )
    }
}

/**
 * Sets isLocating synchronously before launching, so the UI shows progress at once. The finally
 * block resets the flag for success, server error, empty address and thrown exceptions alike.
 */
internal fun fetchLocationAndUpdateRegion(
    scope: CoroutineScope,
    isLocating: MutableState<Boolean>,
    context: Context
) {
    isLocating.value = true
    scope.launch {
        try {
            val (latitude, longitude) = LocationUtils.fetchLocation(context)
            val address = LocationUtils.getAddressFromLocation(context, latitude, longitude)
            // An empty geocoding result skips the server call entirely, leaving the stored region
            // unchanged.
            if (address.isNotEmpty()) {
                when (val result = UserRepository.updateProfile(region = address)) {
                    is Result.Success -> {
                        // Replacing currentUser with the server's returned profile lets every
                        // screen observing it show the new region.
                        currentUser.value = result.data
                        Toast.makeText(context, "地区已更新", Toast.LENGTH_SHORT).show()
                    }
                    is Result.Error -> {
                        Toast.makeText(context, "地区更新失败：${result.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                Toast.makeText(context, "无法获取地区信息", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "定位出错：${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            isLocating.value = false
        }
    }
}

/**
 * Falls back to "avatar.jpg" when the query returns no cursor, the DISPLAY_NAME column is missing,
 * or the cursor has no rows.
 */
private fun queryFileName(context: Context, uri: Uri): String {
    var name = "avatar.jpg"
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (col >= 0 && cursor.moveToFirst()) name = cursor.getString(col)
    }
    return name
}

/**
 * Copies the URI's content into the app cache and returns the file, or null on any exception.
 */
private fun uriToTempFile(context: Context, uri: Uri): File? {
    return try {
        val name = queryFileName(context, uri)
        // The millisecond prefix keeps names distinct between calls; for example, picking
        // "cat.png" at millis 123 gives "upload_123_cat.png".
        val tempFile = File(context.cacheDir, "upload_${System.currentTimeMillis()}_$name")
        // use returns the copied byte count, so the elvis branch returns null only when
        // openInputStream itself returns null.
        context.contentResolver.openInputStream(uri)?.use { input ->
            tempFile.outputStream().use { output -> input.copyTo(output) }
        } ?: return null
        tempFile
    } catch (e: Exception) {
        null
    }
}

/**
 * The calls run in strict order: upload the compressed file, save the returned path as avatarUrl,
 * then refetch the profile. A failure at any step shows a Toast and stops the later steps.
 */
private fun uploadAndSaveAvatar(
    scope: CoroutineScope,
    avatarUri: MutableState<Uri?>,
    isUploading: MutableState<Boolean>,
    context: Context,
    uri: Uri
) {
    avatarUri.value = uri
    isUploading.value = true
    scope.launch {
        // 压缩为头像文件用于上传
        val tempFile = ImageUtils.uriToAvatarCompressedFile(context, uri)
        // A null result means the image could not be read or compressed. The flag must be cleared
        // here because the try/finally that normally clears it has not started yet.
        if (tempFile == null) {
            isUploading.value = false
            Toast.makeText(context, "读取图片失败", Toast.LENGTH_SHORT).show()
            return@launch
        }

        val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
        val requestFile = tempFile.asRequestBody(mimeType.toMediaTypeOrNull())

        // The finally block deletes the temporary file and clears isUploading on every path after
        // compression. It also runs when a repository call throws, and the exception still
        // propagates afterwards.
        try {
        when (val uploadResult = UserRepository.uploadAvatar(tempFile)) {
            is Result.Success -> {
                val avatarPath = uploadResult.data
                // 将上传得到的头像地址保存到资料
                when (val saveResult = UserRepository.updateProfile(avatarUrl = avatarPath)) {
                    is Result.Success -> {
                        // Assigned before the refetch, so the saved avatar is already visible and
                        // stays visible if the refetch returns an error.
                        currentUser.value = saveResult.data
                        // 重新拉取资料，失败时保留 saveResult 的数据
                        val refreshed = UserRepository.getProfile()
                        if (refreshed is Result.Success) currentUser.value = refreshed.data
                        Toast.makeText(context, "头像更新成功", Toast.LENGTH_SHORT).show()
                    }
                    is Result.Error -> {
                        Toast.makeText(context, "头像保存失败：${saveResult.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            is Result.Error -> {
                Toast.makeText(context, "头像上传失败：${uploadResult.message}", Toast.LENGTH_SHORT).show()
            }
        }
        } finally {
        // 无论成功或失败，清理临时压缩文件
        tempFile.delete()
        isUploading.value = false
        }
    }
}
