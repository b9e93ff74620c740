/*
 * Renders the centred header of the friend detail screen: the avatar, a bold main name and
 * optional grey lines beneath it. The remark state decides which name comes first, and because
 * remark.value is read during composition, the header recomposes when the remark is changed
 * elsewhere, for example by the resume-triggered reload.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.User
import com.example.chatapp.ui.components.NetworkAvatar

@Composable
fun FriendDetailInfo(
    friend: User,
    remark: MutableState<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        NetworkAvatar(
            friend.avatar,
            friend.name,
            80
        )

        // A non-empty remark takes the title, otherwise the account name does; remark "Boss" with
        // name "kai" shows "Boss", while remark "" shows "kai".
        Text(
            text = if (remark.value.length > 0) remark.value else friend.name,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        // Uses the same test as the title, so the account-name line appears only when the title is
        // showing the remark; in the example above it reads "昵称：kai", cut to one line with an
        // ellipsis.
        if (remark.value.length > 0) {
            Text(
                text = "昵称：${friend.name}",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                color = Color(0xFF999999),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }


        // An empty signature leaves the line out entirely; any non-empty value, even only spaces,
        // is shown, limited to two lines and then ellipsised.
        if (friend.signature.length > 0) {
            Text(
                text = friend.signature,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                color = Color(0xFF999999),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
