/*
 * Renders the body of an age-range filter dialog for the nearby-people list and starts a new
 * nearby query when the user confirms. Typing goes into the draft states tempMin and tempMax. Only
 * the confirm button copies the drafts into minAge and maxAge, hides the dialog, raises loading
 * and calls scope.loadNearby with the chosen gender and the current coordinates. The result
 * callback writes the list into nearbyUsers, stores it in NearbyCache and lowers loading. All of
 * this state lives in the caller's MutableState objects, which this class only reads and writes.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own. Every argument is a caller-supplied MutableState or scope, so each
 * write here reaches every composable that reads the same objects and triggers their
 * recomposition.
 */
class NearbyAgeFilterDialog(
    private val tempMin: MutableState<String>,
    private val tempMax: MutableState<String>,
    private val showFilterDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val minAge: MutableState<String>,
    private val maxAge: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val selectedGender: MutableState<String?>,
    private val lat: MutableState<Double>,
    private val lng: MutableState<Double>,
    private val nearbyUsers: MutableState<List<NearbyUserDTO>>
) {
    /**
     * Reads tempMin and tempMax during composition, so each accepted keystroke recomposes the
     * fields with the filtered text.
     */
    @Composable
    fun Content() {
        Column(

            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // fillMaxWidth followed by wrapContentWidth(CenterHorizontally) centres the title
            // across the dialog, even though the Column aligns its children to Start. Without
            // fillMaxWidth the title would sit at the start edge.
            Text(
                text = "年龄筛选",
                color = Color(0xFF333333),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentWidth(Alignment.CenterHorizontally)
            )

            Spacer(modifier = Modifier.height(16.dp))

            // 年龄区间输入
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every non-digit character is stripped before the value is stored. Typing or
                // pasting "1a8" stores "18", and "-5" stores "5". The field can still be cleared,
                // and an empty string is what later reaches minAge.
                OutlinedTextField(
                    value = tempMin.value,
                    onValueChange = { tempMin.value = it.filter { ch -> ch.isDigit() } },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Color(0xFF333333), fontSize = 14.sp),
                    placeholder = { Text("最小") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFFE0E0E0),
                        unfocusedBorderColor = Color(0xFFE0E0E0),
                        disabledBorderColor = Color(0xFFE0E0E0),
                        errorBorderColor = Color(0xFFE0E0E0)
                    ),
                    singleLine = true
                )
                Text("—", modifier = Modifier.padding(horizontal = 12.dp), color = Color(0xFFE0E0E0), fontSize = 14.sp)
                // Mirrors the minimum field. Both fields carry weight(1f), so they split the row
                // width left after the dash equally.
                OutlinedTextField(
                    value = tempMax.value,
                    onValueChange = { tempMax.value = it.filter { ch -> ch.isDigit() } },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Color(0xFF333333), fontSize = 14.sp),
                    placeholder = { Text("最大") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFFE0E0E0),
                        unfocusedBorderColor = Color(0xFFE0E0E0),
                        disabledBorderColor = Color(0xFFE0E0E0),
                        errorBorderColor = Color(0xFFE0E0E0)
                    ),
                    singleLine = true
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only hides the dialog. tempMin and tempMax keep whatever was typed, minAge,
                // maxAge and nearbyUsers stay unchanged, and no query runs.
                Button(
                    onClick = { showFilterDialog.value = false },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE0E0E0))
                ) {
                    Text(text = "取消", color = Color.White, fontSize = 14.sp)
                }
                // Runs in this order: the drafts become the applied ages, the dialog closes,
                // loading is raised, then the query starts. The gender label "男生" maps to "男" and
                // "女生" maps to "女". Null or any other label maps to "全部". The age strings go to
                // loadNearby exactly as typed, empty ones included.
                Button(
                    onClick = {
                        // 筛选窗“确定”→应用至查询
                        minAge.value = tempMin.value
                        maxAge.value = tempMax.value
                        showFilterDialog.value = false
                        loading.value = true
                        val gender = when (selectedGender.value) { "男生" -> "男"; "女生" -> "女"; else -> "全部" }
                        val queryLat = lat.value
                        val queryLng = lng.value
                        scope.loadNearby(
                            gender = gender,
                            minAgeStr = minAge.value,
                            maxAgeStr = maxAge.value,
                            lat = queryLat,
                            lng = queryLng
                        ) { list ->
                            nearbyUsers.value = list
                            // lat/lng are captured before the query starts, so the cache is
                            // stored with the coordinates the results were fetched for.
                            NearbyCache.update(list, queryLat, queryLng)
                            // loading is lowered only inside this callback, after nearbyUsers and
                            // the cache are updated. The indicator therefore stays up until
                            // loadNearby delivers a list.
                            loading.value = false
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                ) {
                    Text(text = "确定", color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }
}
