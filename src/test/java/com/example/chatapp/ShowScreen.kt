package com.example.chatapp

import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's manifest declares no ComponentActivity, which createComposeRule() starts to host a screen: this rule
 * registers it with Robolectric's package manager first. Use it as `@get:Rule(order = 0)`, the compose rule after.
 */
class ComponentActivityRegistered : TestWatcher() {
    override fun starting(description: Description) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
