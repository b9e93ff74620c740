/*
 * Lays out the profile edit rows for nickname, signature, gender, age and region in the enclosing
 * column, reading everything from the shared user state. The first four rows only pass a field key
 * to onEditField. A tap on the region row checks location permission. If permission is granted, it
 * calls fetchLocationAndUpdateRegion with the shared isLocating flag. Otherwise it starts a
 * permission request through the caller's launcher.
 */
package com.example.chatapp.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import com.example.chatapp.data.User
import kotlinx.coroutines.CoroutineScope

/** Column items: 昵称、个性签名、性别、年龄、地区（右侧文案为当前简介内容）。 */
@Composable
internal fun ColumnScope.ProfileEditFieldRows(
    onEditField: (String) -> Unit,
    user: MutableState<User>,
    isLocating: MutableState<Boolean>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    hasLocationPermission: MutableState<Boolean>,
    scope: CoroutineScope
) {
    // Keying remember on onEditField keeps the same click lambda across recompositions until the
    // callback changes.
    ProfileEditRow(
        label = "昵称",
        value = user.value.name,
        onClick = remember(onEditField) { { onEditField("name") } }
    )

    // An empty signature shows the placeholder instead of a blank value.
    val signatureText = user.value.signature.ifEmpty { "未设置" }
    ProfileEditRow(
        label = "个性签名",
        value = signatureText,
        onClick = remember(onEditField) { { onEditField("signature") } }
    )

    ProfileEditRow(
        label = "性别",
        value = user.value.gender,
        onClick = remember(onEditField) { { onEditField("gender") } }
    )

    // The key sent here is "birthday", not "age". An age of 25 is shown as "25岁".
    ProfileEditRow(
        label = "年龄",
        value = "${user.value.age}岁",
        onClick = remember(onEditField) { { onEditField("birthday") } }
    )

    ProfileEditRow(
        label = "地区",
        value = when {
            // The locating status takes precedence over any stored region.
            isLocating.value -> "定位中..."
            user.value.region.isNotEmpty() -> user.value.region
            else -> "未设置"
        },
        onClick = {
            if (!isLocating.value) {
                // Either a fine or a coarse location grant counts as permission.
                val hasPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

                // The check result is written to the caller-owned state on every tap while not
                // locating.
                hasLocationPermission.value = hasPermission

                if (hasPermission) {
                    Toast.makeText(context, "正在获取定位...", Toast.LENGTH_SHORT).show()
                    fetchLocationAndUpdateRegion(scope, isLocating, context)
                } else {
                    Toast.makeText(context, "正在请求定位权限...", Toast.LENGTH_SHORT).show()
                    // The result of this request is delivered to the launcher's own callback.
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }
        }
    )
}
