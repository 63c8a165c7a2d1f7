package com.veltelix.iam_ok

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun resources() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("I am OK", app.getString(0x7f0f001c))
    }
}
