package com.ellato.app

import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Test

class PageInsetsTest : ShellTest() {
    @Test
    fun thePageStaysClearOfTheBarsAndTheKeyboard() {
        val webView = start().get().webView
        fun dispatch(ime: Int): List<Int> {
            webView.dispatchApplyWindowInsets(
                WindowInsetsCompat.Builder()
                    .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 60, 0, 0))
                    .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(10, 0, 20, 48))
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                    .build().toWindowInsets()!!,
            )
            val margins = webView.layoutParams as ViewGroup.MarginLayoutParams
            return listOf(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin)
        }
        assertEquals(listOf(10, 60, 20, 48), dispatch(ime = 0))
        assertEquals(listOf(10, 60, 20, 700), dispatch(ime = 700))
    }
}
