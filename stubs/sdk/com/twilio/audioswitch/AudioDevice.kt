// Stand-in for twilio audioswitch's AudioDevice: the audio outputs a call can be routed to.
package com.twilio.audioswitch

sealed class AudioDevice {
    data object BluetoothHeadset : AudioDevice()
    data object WiredHeadset : AudioDevice()
    data object Earpiece : AudioDevice()
    data object Speakerphone : AudioDevice()
}
