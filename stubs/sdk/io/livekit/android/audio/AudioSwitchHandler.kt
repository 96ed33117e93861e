// Stand-in for LiveKit's AudioSwitchHandler: keeps the phone's audio outputs in preference order and the
// chosen one, and routes the speakerphone through AudioManager.
package io.livekit.android.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler internal constructor(context: Context) {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var preferred: List<Class<out AudioDevice>> = listOf(AudioDevice.BluetoothHeadset::class.java,
        AudioDevice.WiredHeadset::class.java, AudioDevice.Earpiece::class.java, AudioDevice.Speakerphone::class.java)
    private var chosen: AudioDevice? = null

    fun setPreferredDeviceList(preferredDeviceList: List<Class<out AudioDevice>>) {
        preferred = preferredDeviceList
    }

    /** The built-in earpiece and speaker, plus the headsets the system lists as outputs, in preference order. */
    val availableAudioDevices: List<AudioDevice>
        get() {
            val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
            val wired = listOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET)
            return listOfNotNull(
                AudioDevice.BluetoothHeadset.takeIf { AudioDeviceInfo.TYPE_BLUETOOTH_SCO in outputs },
                AudioDevice.WiredHeadset.takeIf { outputs.any { it in wired } },
                AudioDevice.Earpiece, AudioDevice.Speakerphone
            ).sortedBy { preferred.indexOf(it.javaClass).let { rank -> if (rank < 0) preferred.size else rank } }
        }

    /** The chosen output while it is still there, else the first one in preference order. */
    val selectedAudioDevice: AudioDevice?
        get() = availableAudioDevices.let { devices -> chosen?.takeIf { it in devices } ?: devices.firstOrNull() }

    /** Null goes back to automatic selection. */
    fun selectDevice(audioDevice: AudioDevice?) {
        chosen = audioDevice
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = selectedAudioDevice == AudioDevice.Speakerphone
    }
}
