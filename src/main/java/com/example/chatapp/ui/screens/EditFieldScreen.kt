/*
 * Edits one profile field of currentUser and saves it through UserRepository. EditFieldScreen
 * seeds local state for every supported field from currentUser on first composition, and draws
 * only the editor that matches field. On save, that state becomes a single updateProfile or
 * updatePhone call. Success replaces currentUser.value, shows a toast and calls onBack. Failure
 * keeps the screen open and shows the error text. Birthday is saved as an age and region as one
 * space-separated string, so the pickers convert to and from those forms, with provinceData as the
 * only source of region choices.
 */
package com.example.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.currentUser
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * 编辑单个资料字段：name / signature / gender / birthday / region / phone（见 EditFieldTitleRow 的标题）。
 * 保存后回到上一页。
 */
@Composable
fun EditFieldScreen(
    field: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // currentUser is read on each composition, but the remembered seeds use only the first read,
    // so later changes to currentUser do not reset edits in progress.
    val user = currentUser.value
    val isSaving = remember { mutableStateOf(false) }

    // 昵称 / 个性签名
    val text = remember { mutableStateOf(if (field == "name") user.name else if (field == "signature") user.signature else "") }
    // 性别
    val gender = remember { mutableStateOf(user.gender) }

    // 出生年月：年龄由所选年月算出
    val nowYear = Calendar.getInstance().get(Calendar.YEAR)
    // This gives 101 years, newest first, from nowYear down to nowYear − 100.
    val years = remember { (nowYear downTo nowYear - 100).toList() }
    val months = remember { (1..12).toList() }
    // The stored age is turned back into a year: an age of 25 gives nowYear − 25, and an age of 0
    // or less falls back to nowYear − 20. No month is stored, so the month picker always starts at
    // 1.
    val selectedYear = remember { mutableStateOf(if (user.age > 0) nowYear - user.age else nowYear - 20) }
    val selectedMonth = remember { mutableStateOf(1) }
    // indexOf returns −1 when the seeded year is outside the 101-year range (an age above 100);
    // coerceAtLeast(0) then starts the list at the top.
    val yearListState = rememberLazyListState(years.indexOf(selectedYear.value).coerceAtLeast(0))
    val monthListState = rememberLazyListState()

    // 地区：省 / 市 / 区，初值取自 "省 市 区" 形式的 region
    val regionParts = user.region.split(" ").filter { it.isNotEmpty() }
    // getOrElse gives empty strings for missing parts, so "广东省 深圳市" leaves the district empty. Any
    // parts after the third are ignored.
    val selectedProvince = remember { mutableStateOf(regionParts.getOrElse(0) { "" }) }
    val selectedCity = remember { mutableStateOf(regionParts.getOrElse(1) { "" }) }
    val selectedDistrict = remember { mutableStateOf(regionParts.getOrElse(2) { "" }) }
    // The province list starts open, and the other two start closed.
    val provinceExpanded = remember { mutableStateOf(true) }
    val cityExpanded = remember { mutableStateOf(false) }
    val districtExpanded = remember { mutableStateOf(false) }

    // 手机号
    val newPhone = remember { mutableStateOf("") }
    val phoneCode = remember { mutableStateOf("") }
    val phoneCountdown = remember { mutableStateOf(0) }
    val toastMessage = remember { mutableStateOf<String?>(null) }

    // Each new countdown value restarts the effect, which waits one second and then decrements. A
    // value of N therefore ticks down to 0, and then the effect leaves composition.
    if (phoneCountdown.value > 0) {
        LaunchedEffect(phoneCountdown.value) {
            delay(1000)
            phoneCountdown.value--
        }
    }
    // Keyed on the message, so each new non-null text shows once. Resetting it to null lets the
    // same text show again later.
    LaunchedEffect(toastMessage.value) {
        toastMessage.value?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            toastMessage.value = null
        }
    }

    fun save() {
        // The guard plus the disabled button keep a second tap from sending a duplicate request
        // while one is running.
        if (isSaving.value) return
        isSaving.value = true
        scope.launch {
            // The name is trimmed, but the signature is saved as typed. Region drops empty parts
            // before joining with spaces. A successful phone change maps to a copy of currentUser
            // with the new number, so every branch yields a user for the shared handling below.
            // Any other field string gives an error without a network call.
            val result = when (field) {
                "name" -> UserRepository.updateProfile(name = text.value.trim())
                "signature" -> UserRepository.updateProfile(signature = text.value)
                "gender" -> UserRepository.updateProfile(gender = gender.value)
                "birthday" -> {
                    val now = Calendar.getInstance()
                    // 未到生日月份的按少一岁计
                    val age = nowYear - selectedYear.value - if (now.get(Calendar.MONTH) + 1 < selectedMonth.value) 1 else 0
                    UserRepository.updateProfile(age = age)
                }
                "region" -> UserRepository.updateProfile(
                    region = listOf(selectedProvince.value, selectedCity.value, selectedDistrict.value)
                        .filter { it.isNotEmpty() }
                        .joinToString(" ")
                )
                "phone" -> when (val r = UserRepository.updatePhone(newPhone.value, phoneCode.value)) {
                    is Result.Success -> Result.Success(currentUser.value.copy(phone = newPhone.value))
                    is Result.Error -> Result.Error(r.message)
                }
                else -> Result.Error("未知字段")
            }
            // isSaving is cleared before the result is handled, so the button comes back on
            // failure.
            isSaving.value = false
            when (result) {
                is Result.Success -> {
                    // The shared currentUser is replaced before onBack, so the previous screen
                    // already sees the new value.
                    currentUser.value = result.data
                    Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
                    onBack()
                }
                is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                EditFieldTitleRow(onBack, field, isSaving)
            }

            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                when (field) {
                    "name", "signature" -> {
                        // Only the name field is single-line; a signature may wrap.
                        val labelText = if (field == "name") "昵称" else "个性签名"
                        OutlinedTextField(
                            value = text.value,
                            onValueChange = { text.value = it },
                            label = { Text(labelText) },
                            singleLine = field == "name",
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    "gender" -> {
                        // Only these two options exist, so a stored gender that is neither leaves
                        // both radios unselected until one is tapped.
                        listOf("男", "女").forEach { option ->
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable { gender.value = option }.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RadioButton(selected = gender.value == option, onClick = { gender.value = option })
                                Text(text = option, fontSize = 16.sp)
                            }
                        }
                    }
                    "birthday" -> {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.weight(1f)) {
                                YearColumnContent(yearListState, years, selectedYear)
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                BirthdayMonthListContent(monthListState, months, selectedMonth)
                            }
                        }
                    }
                    "region" -> RegionEditContent(
                        selectedProvince, selectedCity, selectedDistrict,
                        provinceExpanded, cityExpanded, districtExpanded
                    )
                    "phone" -> {
                        // An edit is rejected whole if the result would pass 11 characters or
                        // contain a non-digit, so a pasted number with spaces or dashes is ignored
                        // rather than filtered.
                        OutlinedTextField(
                            value = newPhone.value,
                            onValueChange = { if (it.length <= 11 && it.all { ch -> ch.isDigit() }) newPhone.value = it },
                            label = `ComposableSingletons$EditFieldScreenKt`.phoneLabel,
                            placeholder = `ComposableSingletons$EditFieldScreenKt`.phonePlaceholder,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = phoneCode.value,
                                onValueChange = { if (it.length <= 6 && it.all { ch -> ch.isDigit() }) phoneCode.value = it },
                                label = `ComposableSingletons$EditFieldScreenKt`.codeLabel,
                                placeholder = `ComposableSingletons$EditFieldScreenKt`.codePlaceholder,
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(12.dp))
                            OutlinedButton(
                                onClick = {
                                    if (phoneCountdown.value == 0) {
                                        // sendPhoneCode receives the MutableState holders
                                        // themselves rather than their current values.
                                        scope.launch { sendPhoneCode(newPhone, phoneCountdown, toastMessage) }
                                    }
                                },
                                enabled = phoneCountdown.value == 0
                            ) {
                                // While counting down, the button shows the seconds left instead
                                // of its label.
                                Text(if (phoneCountdown.value > 0) "${phoneCountdown.value}s" else "获取验证码")
                            }
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
                // Disabled while a save is in flight, matching the guard inside save().
                Button(
                    onClick = { save() },
                    enabled = !isSaving.value,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
                    content = `ComposableSingletons$EditFieldScreenKt`.saveButtonLabel
                )
            }
        }
    }
}

/** 省 / 市 / 区 三级选择：点标题展开对应列表，选中后自动进入下一级。 */
@Composable
private fun RegionEditContent(
    selectedProvince: MutableState<String>,
    selectedCity: MutableState<String>,
    selectedDistrict: MutableState<String>,
    provinceExpanded: MutableState<Boolean>,
    cityExpanded: MutableState<Boolean>,
    districtExpanded: MutableState<Boolean>
) {
    // These same limits are passed to all three level lists.
    val maxRows = 6
    val rowHeight = 42
    // Both lookups fall back to an empty list when the province or city is empty or missing from
    // provinceData, for example a region saved in a different form.
    val cities = provinceData[selectedProvince.value]?.keys?.toList() ?: emptyList()
    val districts = provinceData[selectedProvince.value]?.get(selectedCity.value) ?: emptyList()

    // Opening one level closes the other two, so at most one list is visible at a time. Tapping
    // the header of an open level closes it.
    RegionLevelRow("省份", selectedProvince.value) {
        provinceExpanded.value = !provinceExpanded.value; cityExpanded.value = false; districtExpanded.value = false
    }
    if (provinceExpanded.value) {
        RegionListContent(
            provinceData.keys.toList(), maxRows, rowHeight, provinceData,
            selectedProvince, selectedCity, selectedDistrict,
            provinceExpanded, cityExpanded, districtExpanded
        )
    }
    RegionLevelRow("城市", selectedCity.value) {
        cityExpanded.value = !cityExpanded.value; provinceExpanded.value = false; districtExpanded.value = false
    }
    if (cityExpanded.value) {
        RegionCityList(
            cities, maxRows, rowHeight, provinceData,
            selectedCity, selectedProvince, selectedDistrict,
            cityExpanded, provinceExpanded, districtExpanded
        )
    }
    RegionLevelRow("区县", selectedDistrict.value) {
        districtExpanded.value = !districtExpanded.value; provinceExpanded.value = false; cityExpanded.value = false
    }
    if (districtExpanded.value) {
        // RegionEditContentLazyList returns a composable function, which the trailing () invokes
        // at once.
        RegionEditContentLazyList(
            districts, maxRows, rowHeight,
            selectedDistrict, districtExpanded, provinceExpanded, cityExpanded
        )()
    }
}

@Composable
private fun RegionLevelRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, fontSize = 16.sp, color = Color(0xFF333333))
        Spacer(Modifier.weight(1f))
        // An empty value shows "请选择" in place of a blank.
        Text(text = value.ifEmpty { "请选择" }, fontSize = 15.sp, color = Color(0xFF999999))
    }
}

/** 列表高度：最多 maxRows 行，每行 rowHeight。 */
internal fun calcListHeightPx(maxRows: Int, rowHeight: Int, count: Int): Int =
    minOf(count, maxRows) * rowHeight

/** 地区选择的数据：省 → 市 → 区县（部分地区）。 */
private val provinceData: Map<String, Map<String, List<String>>> = linkedMapOf(
    "北京市" to linkedMapOf(
        "北京市" to listOf("东城区", "西城区", "朝阳区", "海淀区", "丰台区", "石景山区", "通州区", "昌平区", "大兴区", "顺义区")
    ),
    "上海市" to linkedMapOf(
        "上海市" to listOf("黄浦区", "徐汇区", "长宁区", "静安区", "普陀区", "虹口区", "杨浦区", "浦东新区", "闵行区", "宝山区")
    ),
    "天津市" to linkedMapOf(
        "天津市" to listOf("和平区", "河东区", "河西区", "南开区", "河北区", "红桥区", "滨海新区")
    ),
    "重庆市" to linkedMapOf(
        "重庆市" to listOf("渝中区", "江北区", "南岸区", "沙坪坝区", "九龙坡区", "渝北区", "巴南区")
    ),
    "广东省" to linkedMapOf(
        "广州市" to listOf("越秀区", "海珠区", "荔湾区", "天河区", "白云区", "黄埔区", "番禺区"),
        "深圳市" to listOf("福田区", "罗湖区", "南山区", "盐田区", "宝安区", "龙岗区", "龙华区"),
        "东莞市" to listOf("莞城街道", "南城街道", "东城街道")
    ),
    "浙江省" to linkedMapOf(
        "杭州市" to listOf("上城区", "拱墅区", "西湖区", "滨江区", "萧山区", "余杭区"),
        "宁波市" to listOf("海曙区", "江北区", "北仑区", "镇海区", "鄞州区")
    ),
    "江苏省" to linkedMapOf(
        "南京市" to listOf("玄武区", "秦淮区", "建邺区", "鼓楼区", "栖霞区", "江宁区"),
        "苏州市" to listOf("姑苏区", "虎丘区", "吴中区", "相城区", "吴江区")
    ),
    "四川省" to linkedMapOf(
        "成都市" to listOf("锦江区", "青羊区", "金牛区", "武侯区", "成华区", "双流区")
    ),
    "湖北省" to linkedMapOf(
        "武汉市" to listOf("江岸区", "江汉区", "硚口区", "汉阳区", "武昌区", "洪山区")
    )
)
