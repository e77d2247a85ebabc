/*
 * Checks that the launcher drawable and theme style ids resolve to the expected resource names. It
 * also checks that the manifest gives MainActivity that same theme.
 */
package dk.belrabex.ai

import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceTableTest {
    @Test
    fun handWrittenIdsMatchTheResourceTableAndTheManifestTheme() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val res = context.resources
        // `getResourceName` returns "package:type/entry", so an id pointing at another resource
        // fails the comparison.
        assertEquals("dk.belrabex.ai:drawable/ic_g82_launcher", res.getResourceName(R.drawable.ic_g82_launcher))
        assertEquals("dk.belrabex.ai:style/Theme.BelraBexAI", res.getResourceName(R.style.Theme_BelraBexAI))
        val info = context.packageManager.getActivityInfo(
            android.content.ComponentName(context.packageName, "dk.belrabex.ai.MainActivity"), PackageManager.GET_META_DATA,
        )
        // Compares the activity's theme resource with the same style id checked above.
        assertEquals(R.style.Theme_BelraBexAI, info.themeResource)
    }
}
