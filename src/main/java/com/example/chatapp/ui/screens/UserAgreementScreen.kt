/*
 * Shows a titled, scrollable agreement text with a back button, filling it first from a local
 * cache and then from the server. The loading effect writes three remembered states (title,
 * content and isLoading), and the layout reads them. The layout shows a spinner while isLoading is
 * true and the rendered paragraphs otherwise. A cached copy, when present, ends loading at once; a
 * successful fetch then replaces title and content and writes them back to the cache. The body
 * splits content on blank lines and styles some paragraphs as section headings.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.launch

/**
 * onBack runs only from the back icon's click, and modifier is applied only to the outer Surface.
 */
@Composable
fun UserAgreementScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This scope belongs to the composition, so the server fetch launched in it from inside the
    // effect is cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // Holds the default title until a cached or fetched title arrives; an empty title from either
    // source is replaced by the same default through ifEmpty.
    var title by remember { mutableStateOf("用户协议") }
    var content by remember { mutableStateOf("") }
    // Starts true, so the spinner shows until a cache hit, a fetch success, or a fetch error with
    // no cache sets it false.
    var isLoading by remember { mutableStateOf(true) }
    
    // 启动时加载协议：优先从缓存读取，然后从服务器获取
    LaunchedEffect(Unit) {
        // 先尝试从缓存加载
        val cachedAgreement = UserRepository.getCachedAgreement("user_agreement")
        // A cache hit fills the screen before the network call is even launched, so the user sees
        // the stored text while the fresh copy loads.
        if (cachedAgreement != null) {
            title = cachedAgreement.title.ifEmpty { "用户协议" }
            content = cachedAgreement.content
            isLoading = false
        }
        
        // 然后从服务器获取最新数据
        coroutineScope.launch {
            // Success overwrites whatever the cache supplied and stores the new pair under the
            // same key, so the next opening starts from this version.
            when (val result = UserRepository.getAgreement("user_agreement")) {
                is com.example.chatapp.network.Result.Success -> {
                    val newTitle = result.data.title.ifEmpty { "用户协议" }
                    val newContent = result.data.content
                    title = newTitle
                    content = newContent
                    isLoading = false
                    
                    // 缓存到本地
                    UserRepository.cacheAgreement("user_agreement", newTitle, newContent)
                }
                is com.example.chatapp.network.Result.Error -> {
                    // 没有缓存时结束加载状态
                    if (cachedAgreement == null) {
                        // With a cached copy the error leaves the cached text on screen. Without
                        // one, content stays empty, splits into a single blank paragraph that is
                        // skipped, and only the fixed title, date and footer lines render.
                        isLoading = false
                    }
                }
            }
        }
    }
    
    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // 顶部标题栏
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // Color.Unspecified as the tint keeps the drawable's own colors instead of
                    // recoloring it.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier
                            .size(24.dp)
                            .clickable { onBack() }
                            .align(Alignment.CenterStart),
                        tint = Color.Unspecified
                    )
                    // Aligned to the Box centre independently of the icon, so the title stays
                    // centred however wide the icon is.
                    Text(
                        text = title,
                        modifier = Modifier.align(Alignment.Center),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Only one branch renders: the spinner column or the scrollable content column.
            if (isLoading) {
                // 加载中
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = Color(0xFF07C160)
                    )
                    Text(
                        text = "加载中...",
                        modifier = Modifier.padding(top = 8.dp),
                        color = Color(0xFF999999),
                        fontSize = 14.sp
                    )
                }
            } else {
                // 内容
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = Color(0xFF333333),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    
                    Text(
                        text = "更新时间：2026年7月18日",
                        modifier = Modifier.padding(bottom = 20.dp),
                        color = Color(0xFF999999),
                        fontSize = 12.sp
                    )
                    
                    // 段落渲染
                    val paragraphs = content.split("\n\n")
                    // For example, "一、总则\nA\n\nB" splits into "一、总则\nA", which becomes a heading
                    // "一、总则" with body "A", and "B", which becomes a plain paragraph.
                    paragraphs.forEachIndexed { index, para ->
                        if (para.isNotBlank()) {
                            // A paragraph counts as a heading when it has at least three
                            // characters, its first character lies in the Unicode range from '一'
                            // to '十', and it contains "、" anywhere.
                            val isHeading = para.length >= 3 && para[0] in '一'..'十' && para.contains("、")
                            if (isHeading) {
                                // The heading is the text up to the first line break. The index
                                // check removes the top gap only when the heading is the very
                                // first split piece.
                                val headLine = para.substringBefore("\n")
                                Text(
                                    text = headLine,
                                    modifier = Modifier.padding(top = if (index == 0) 0.dp else 12.dp, bottom = 6.dp),
                                    color = Color(0xFF333333),
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // The body is everything after the first line break. It is drawn
                                // only when non-empty, in the same style as plain paragraphs.
                                val bodyText = para.substringAfter("\n")
                                if (bodyText.isNotEmpty()) {
                                    Text(
                                        text = bodyText,
                                        color = Color(0xFF666666),
                                        fontSize = 14.sp,
                                        lineHeight = 22.sp
                                    )
                                }
                            } else {
                                // A non-heading paragraph keeps its internal single line breaks,
                                // because only double breaks split paragraphs.
                                Text(
                                    text = para,
                                    modifier = Modifier.padding(bottom = 4.dp),
                                    color = Color(0xFF666666),
                                    fontSize = 14.sp,
                                    lineHeight = 22.sp
                                )
                            }
                        }
                    }
                    
                    // The footer always follows the last paragraph, including when content is
                    // empty.
                    Text(
                        text = "— 本协议由示例团队制定并保留最终解释权 —",
                        modifier = Modifier.padding(top = 24.dp),
                        color = Color(0xFFCCCCCC),
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
