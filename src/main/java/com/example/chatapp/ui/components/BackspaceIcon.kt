/*
 * Draws a backspace icon that, on each press, launches backspaceRepeatAction in the supplied scope
 * and then watches pointer events until every pointer is lifted. The two sides share a per-gesture
 * MutableState<Boolean> flag: it starts true, and the event loop sets it false on release. The
 * coroutine receives that flag along with the text callback and the text field state.
 */
package com.example.chatapp.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.example.chatapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 回删按钮图标组件 支持长按连续删除，并监听指针事件以实现长按功能。
 *
 * 使用示例：
 * ```
 * BackspaceIcon(
 *         scope = coroutineScope,
 *         onTextChanged = { newText -> /* 更新文本逻辑 */ },
 *         textFieldValueState = remember { mutableStateOf(TextFieldValue("")) }
 * )
 * ```
 *
 * @param scope 协程作用域，用于执行长按连续删除的操作。
 * @param onTextChanged 回删文本变化时的回调函数。
 * @param textFieldValueState 引用文本输入框的状态，用于更新输入框内容。
 */
internal class BackspaceIcon(
	private val scope: CoroutineScope,
	private val onTextChanged: (String) -> Unit,
	private val textFieldValueState: MutableState<TextFieldValue>,
) {
	@Composable
	operator fun invoke() {
		Icon(
			painter = painterResource(id = R.drawable.ic_backspace),
			contentDescription = "回删",
			modifier =
				Modifier
					.size(32.dp)
					.padding(4.dp)
					.pointerInput(Unit) {
						// The block restarts for every new gesture, so each press gets its own
						// launch and loop.
						awaitEachGesture {
							// 按下
							awaitFirstDown()
							// Creating the flag per press means clearing it affects only this
							// press's coroutine.
							val isLongPress = mutableStateOf(true)
							// 长按事件
							scope.launch { backspaceRepeatAction(isLongPress, onTextChanged, textFieldValueState) }
							// 抬起
							while (isLongPress.value) {
								val event = awaitPointerEvent(PointerEventPass.Main)
								// Stays true while any finger is down; when the last one lifts,
								// the loop ends.
								isLongPress.value = event.changes.any { it.pressed }
							}
						}
					},
			// 不着色，显示原始颜色
			tint = Color.Unspecified,
		)
	}
}
