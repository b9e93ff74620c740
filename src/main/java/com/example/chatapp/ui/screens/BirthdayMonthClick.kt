/*
 * Click handler that stores its fixed month in the shared selected-month state when invoked.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

private class BirthdayMonthClick(
  private val month: Int,
  private val selectedMonth: MutableState<Int>,
) : () -> Unit {
  override fun invoke(): Unit {
    selectedMonth.value = month
  }
}
