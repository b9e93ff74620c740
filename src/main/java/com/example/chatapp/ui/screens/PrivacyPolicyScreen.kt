/*
 * Shows the privacy policy as a full-screen page with a back button, a loading state and a
 * scrollable body built from agreement text. On first composition it shows any cached agreement
 * for "privacy_policy" at once, then fetches the latest copy from UserRepository and caches it on
 * success. Three state values, title, content and isLoading, are shared between that loading
 * effect and the layout, so each load result recomposes the page. The body splits the content on
 * blank lines and renders each part either as a bold heading with its body or as a plain
 * paragraph.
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
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.launch

/**
 * 隐私政策页面
 */
@Composable
fun PrivacyPolicyScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This composition-bound scope, not the LaunchedEffect itself, owns the network job, so the
    // fetch keeps running until the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Starts as the default title and is replaced by the cached or fetched title; an empty title
    // from either source falls back to the default.
    var title by remember { mutableStateOf("隐私政策") }
    var content by remember { mutableStateOf("") }
    // Starts true and is cleared by a cache hit, by a successful fetch, or by a failed fetch when
    // nothing was cached.
    var isLoading by remember { mutableStateOf(true) }
    
    // 加载协议内容
    LaunchedEffect(Unit) {
        // 先尝试从缓存获取
        val cached = com.example.chatapp.network.UserRepository.getCachedAgreement("privacy_policy")
        // A cache hit ends loading at once, but the network request below still runs and may
        // replace this text.
        if (cached != null) {
            title = cached.title.ifEmpty { "隐私政策" }
            content = cached.content
            isLoading = false
        }
        
        // 从接口获取最新内容
        coroutineScope.launch {
            // `when` is used here as a statement, so any result that is neither Success nor Error
            // leaves the state unchanged.
            when (val result = UserRepository.getAgreement("privacy_policy")) {
                is Result.Success -> {
                    // The cache receives title after the empty-title fallback, so a blank server
                    // title is stored as the default title.
                    val agreement = result.data
                    title = agreement.title.ifEmpty { "隐私政策" }
                    content = agreement.content
                    isLoading = false
                    // 缓存协议内容
                    com.example.chatapp.network.UserRepository.cacheAgreement("privacy_policy", title, agreement.content)
                }
                is Result.Error -> {
                    // When a cached copy is already on screen, a failed fetch leaves that copy in
                    // place. With no cache, loading ends with empty content, and the body shows
                    // only the title, date line and footer.
                    if (cached == null) {
                        isLoading = false
                    }
                }
            }
        }
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {

            // ── 顶部导航栏 ──
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // A Box lets the back icon and the title overlap, so the title is centred across
                // the full bar width rather than in the space after the icon.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // Color.Unspecified keeps the drawable's own colours instead of applying a
                    // tint.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier
                            .size(24.dp)
                            .clickable { onBack() }
                            .align(Alignment.CenterStart),
                        tint = Color.Unspecified
                    )
                    Text(
                        text = title,
                        modifier = Modifier.align(Alignment.Center),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // While loading, the spinner column takes the place of the whole body, so no partial
            // text is shown.
            if (isLoading) {
                // 加载中状态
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
                // ── 协议正文 ──
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {

                    // 协议标题
                    Text(
                        text = title,
                        modifier = Modifier.padding(bottom = 8.dp),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF333333)
                    )

                    // 更新日期
                    Text(
                        text = "更新时间：2026年7月18日",
                        modifier = Modifier.padding(bottom = 20.dp),
                        fontSize = 12.sp,
                        color = Color(0xFF999999)
                    )

                    // 动态渲染协议内容
                    val sections = content.split("\n\n")
                    // index counts every split part, including skipped blank ones. A heading loses
                    // its top padding only when it is the very first part, so a heading that
                    // follows a leading blank part still gets 12.dp. For example, "\n\n一、A" splits
                    // into "" and "一、A", and that heading gets the 12.dp top padding.
                    sections.forEachIndexed { index, section ->
                        if (section.isBlank()) return@forEachIndexed
                        
                        // 检查是否是标题（以中文数字开头且包含“、”）
                        val isHeading = section.length >= 3 && 
                                (section[0] in "一二三四五六七八九十" && section.contains("、"))
                        
                        // A section is a heading when it has at least 3 characters, its first
                        // character is one of the numerals 一 to 十, and it contains "、" anywhere. For
                        // example, "一、信息收集\n正文" renders "一、信息收集" bold and "正文" as its body.
                        if (isHeading) {
                            // Only the text up to the first newline is bold. If the section has no
                            // newline, the whole section becomes the heading.
                            Text(
                                text = section.substringBefore("\n"),
                                modifier = Modifier.padding(top = if (index == 0) 0.dp else 12.dp, bottom = 6.dp),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color(0xFF333333)
                            )
                            // The "" default means a heading section with no newline gets an empty
                            // body, which the next check skips, so no empty Text is added.
                            val body = section.substringAfter("\n", "")
                            if (body.isNotEmpty()) {
                                Text(
                                    text = body,
                                    fontSize = 14.sp,
                                    color = Color(0xFF666666),
                                    lineHeight = 22.sp
                                )
                            }
                        } else {
                            // Non-heading sections are shown whole, including any single newlines
                            // inside them. Runs of three or more newlines leave a leading newline
                            // in the following section.
                            Text(
                                text = section,
                                modifier = Modifier.padding(bottom = 4.dp),
                                fontSize = 14.sp,
                                color = Color(0xFF666666),
                                lineHeight = 22.sp
                            )
                        }
                    }

                    // 底部署名区
                    Text(
                        text = "— 本政策由示例团队制定并保留最终解释权 —",
                        modifier = Modifier.padding(top = 24.dp),
                        fontSize = 12.sp,
                        color = Color(0xFFCCCCCC)
                    )
                }
            }
        }
    }
}
