/*
 * On Compose effect disposal, clears the activity's volume-key font-size callback; a null activity
 * is skipped.
 */
package com.ixsalix.lumeterm

import androidx.compose.runtime.DisposableEffectResult

/**
 * 离页时清除 [MainActivity] 的音量键字号回调。
 */
class ActivityVolumeKeyDisposeEffect(
    private val activity: MainActivity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.volumeKeyFontSizeCallback = null
    }
}
