package com.landato.player.video

/** A saved swing clip: the manifest's entry under the name the screens use. */
typealias SwingRecording = RecordingEntry
