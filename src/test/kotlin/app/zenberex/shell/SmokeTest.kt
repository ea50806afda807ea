package app.zenberex.shell

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun packageName() {
        val c = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("app.zenberex.shell", c.packageName)
        assertEquals("Security", c.getString(c.resources.getIdentifier("app_name", "string", c.packageName)))
    }
}
