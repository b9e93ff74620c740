/*
 * Key provider that returns null for every index, so items get no explicit key.
 */
package com.example.chatapp.ui.screens

private object MonthNullItemKey : (Int) -> Any? {
  public override fun invoke(p1: Int): Any? = null
}
