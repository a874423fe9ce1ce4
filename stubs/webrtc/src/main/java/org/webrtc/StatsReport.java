// Stands in for the native WebRTC media engine (libjingle org.webrtc), which cannot load on this JVM:
// the type of the statistics reports; the stand-in has no media and so reports none.
package org.webrtc;

public class StatsReport {
}
