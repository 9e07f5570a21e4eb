package I1

// The audio controller under the name MainActivity.nativeAudioHandler is typed with.
typealias AudioEngine = A.NativeAudioHandler
