package com.example.chatapp.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric

/**
 * Hosts a test's content in a ComponentActivity built by Robolectric (the manifest declares no bare
 * ComponentActivity), closed after the test.
 */
class RobolectricActivityRule : TestRule {
    lateinit var activity: ComponentActivity

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
            activity = controller.get()
            try {
                base.evaluate()
            } finally {
                controller.pause().stop().destroy()
            }
        }
    }
}

/**
 * A compose rule whose content runs in the rule's own recomposer. Effects are queued on a standard
 * test dispatcher, run on the test thread when compose idles, as the app runs them on the main
 * thread; a coroutine resumed by a network thread comes back there too.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
fun contactsComposeRule() =
    AndroidComposeTestRule(RobolectricActivityRule(), StandardTestDispatcher()) { it.activity }
